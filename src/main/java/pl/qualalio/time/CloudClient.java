/*
 * Fetches the account's device list from the cloud endpoint, using the session cookie held in the
 * WebView cookie store, and returns the parsed JSON. Missing or rejected sessions throw
 * SecurityException, and every other failure throws IOException or a JSON error.
 */
package pl.qualalio.time;

import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class CloudClient {
    static final String BASE=System.getProperty("cloud.base","https://cloud.example/");
    static JSONObject read() throws Exception {
        CookieManager cookies=CookieManager.getInstance();
        String cookie=cookies.getCookie(BASE);
        // With no stored cookie, the method fails before making any network request.
        if(cookie==null||cookie.isEmpty())throw new SecurityException("Zaloguj się do konta QUALALIO");
        HttpURLConnection c=(HttpURLConnection)new URL(BASE+"time_monitor.php").openConnection();
        // Redirects are not followed, so any redirect shows up as a non-200 code and fails below.
        c.setInstanceFollowRedirects(false);c.setUseCaches(false);c.setConnectTimeout(6000);c.setReadTimeout(6000);
        c.setRequestProperty("Cookie",cookie);
        try {
            int code=c.getResponseCode();
            // Refreshed cookies are stored before the status check, so even a 401 or 403 response
            // updates the store. flush persists them.
            for(Map.Entry<String,List<String>> entry:c.getHeaderFields().entrySet())if(entry.getKey()!=null&&entry.getKey().equalsIgnoreCase("Set-Cookie"))for(String value:entry.getValue())cookies.setCookie(BASE,value);
            cookies.flush();
            if(code==401||code==403)throw new SecurityException("Sesja wygasła — zaloguj się ponownie");
            if(code!=200)throw new IOException("Cloud niedostępny ("+code+")");
            ByteArrayOutputStream output=new ByteArrayOutputStream();long started=SystemClock.elapsedRealtime();
            // The body is capped at 512 KiB and 15 seconds of reading. The check runs before each
            // write, so an oversized response fails without being buffered.
            try(InputStream input=c.getInputStream()){byte[] buffer=new byte[4096];for(int read;(read=input.read(buffer))!=-1;){if(output.size()+read>512*1024||SystemClock.elapsedRealtime()-started>15000)throw new IOException("Limit odpowiedzi Cloud");output.write(buffer,0,read);}}
            // More than 32 devices is rejected. That is the same limit the service places on its
            // trackers.
            JSONObject parsed=new JSONObject(output.toString("UTF-8"));if(parsed.getJSONArray("devices").length()>32)throw new IOException("Limit urządzeń");return parsed;
        } finally {c.disconnect();}
    }
}

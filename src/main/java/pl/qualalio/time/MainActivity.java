/*
 * The app's start. The fields describe one local controller, and the buttons start MonitorService
 * for it or for the cloud devices, sign in to the cloud in the WebView (whose cookie store
 * CloudClient reads) and send STOP. network and verifyIdentity serve MonitorService.local.
 */
package pl.qualalio.time;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final class Reply {final int code;final String body;Reply(int code,String body){this.code=code;this.body=body;}}
    /**
     * One request to the controller at config "host" (an address with an optional :port). The
     * status code and body text are returned for any answer, not only 200.
     */
    static Reply network(JSONObject config,String path,String method,String body)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL("http://"+config.getString("host")+path).openConnection();c.setRequestMethod(method);c.setUseCaches(false);c.setConnectTimeout(6000);c.setReadTimeout(6000);try{if(!body.isEmpty()){c.setDoOutput(true);try(OutputStream output=c.getOutputStream()){output.write(body.getBytes(StandardCharsets.UTF_8));}}int code=c.getResponseCode();ByteArrayOutputStream output=new ByteArrayOutputStream();try(InputStream input=code<400?c.getInputStream():c.getErrorStream()){if(input!=null){byte[] buffer=new byte[4096];for(int read;(read=input.read(buffer))!=-1;)output.write(buffer,0,read);}}return new Reply(code,output.toString("UTF-8"));}finally{c.disconnect();}}
    /**
     * Another device answering at the configured address is never monitored as this one. A plain
     * Exception counts as a failed read; SecurityException would end monitoring.
     */
    static void verifyIdentity(JSONObject config,JSONObject raw)throws Exception{if(!config.getString("id").equals(raw.optString("id")))throw new Exception("Inny sterownik pod tym adresem");}
    @Override protected void onCreate(Bundle state){super.onCreate(state);setContentView(R.layout.main);((WebView)findViewById(R.id.web)).setWebViewClient(new WebViewClient());if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);}
    @Override protected void onResume(){super.onResume();show();}
    void show(){((TextView)findViewById(R.id.status)).setText(MonitorService.description);}
    String field(int id){return ((EditText)findViewById(id)).getText().toString().trim();}
    /** "Monitoruj Wi-Fi" sends the fields as a local config; "Monitoruj Cloud" sends the cloud one. */
    public void monitor(View button){try{JSONObject config=new JSONObject().put("transport",button.getId()==R.id.cloud?"cloud":"local");if(button.getId()==R.id.local)config.put("host",field(R.id.host)).put("model",field(R.id.model)).put("id",field(R.id.id)).put("name",field(R.id.name));startForegroundService(new Intent(this,MonitorService.class).putExtra("config",config.toString()));}catch(Exception ignored){}show();}
    public void login(View button){((WebView)findViewById(R.id.web)).loadUrl(CloudClient.BASE);show();}
    public void stop(View button){startService(new Intent(this,MonitorService.class).setAction("STOP"));show();}
}

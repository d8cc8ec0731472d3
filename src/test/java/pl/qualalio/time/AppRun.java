/*
 * The app's start in its host here, Robolectric, which plays the phone and no more: it launches the
 * real MainActivity, fills its fields and presses its buttons, hands the started intent to the real
 * MonitorService, prints each notification as it is posted while the service's own worker polls,
 * and after -Dseconds presses the ongoing notification's "Wyłącz". Not a test: surefire's default
 * includes leave it out. Run: mvn -B -q test -Dtest=AppRun -Dcloud.base=http://127.0.0.1:PORT/
 * -Dtransport=local|cloud -Dhost=127.0.0.1:PORT -Dmodel=PT6WIFI -Did=KEY -Dname=NAME -Dseconds=60
 */
package pl.qualalio.time;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /** Signs in at the cloud's page as the WebView would, leaving the session cookie in CookieManager. */
    static void signIn()throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(CloudClient.BASE+"login").openConnection();c.setRequestMethod("POST");c.setDoOutput(true);c.getOutputStream().write("user=demo".getBytes());if(c.getResponseCode()==200)CookieManager.getInstance().setCookie(CloudClient.BASE,c.getHeaderField("Set-Cookie"));c.disconnect();}
    static void print(NotificationManager manager,Map<Integer,String> shown){try{for(StatusBarNotification n:manager.getActiveNotifications()){String line=n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)+": "+n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);if(!line.equals(shown.put(n.getId(),line)))System.out.println(line);}}catch(RuntimeException busy){}}
    @Test public void run()throws Exception{ActivityController<MainActivity> screen=Robolectric.buildActivity(MainActivity.class).setup();MainActivity activity=screen.get();
        if("cloud".equals(System.getProperty("transport"))){activity.findViewById(R.id.login).performClick();signIn();activity.findViewById(R.id.cloud).performClick();}
        else{for(int field:new int[]{R.id.host,R.id.model,R.id.id,R.id.name})((EditText)activity.findViewById(field)).setText(System.getProperty(activity.getResources().getResourceEntryName(field),""));activity.findViewById(R.id.local).performClick();}
        Intent start=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();System.out.println("Start: "+start.getStringExtra("config"));
        ServiceController<MonitorService> service=Robolectric.buildService(MonitorService.class,start).create().startCommand(0,1);NotificationManager manager=(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);Map<Integer,String> shown=new HashMap<>();
        for(long end=System.currentTimeMillis()+1000L*Integer.getInteger("seconds",60);System.currentTimeMillis()<end&&!shadowOf(service.get()).isStoppedBySelf();Thread.sleep(200))print(manager,shown);
        if(!shadowOf(service.get()).isStoppedBySelf()){System.out.println("Wyłącz");service.withIntent(shadowOf(shadowOf(manager).getNotification(100).actions[0].actionIntent).getSavedIntent()).startCommand(0,2);}
        print(manager,shown);service.destroy();screen.pause().resume();System.out.println("Aplikacja: "+((TextView)activity.findViewById(R.id.status)).getText()+", powiadomień: "+manager.getActiveNotifications().length);}
}

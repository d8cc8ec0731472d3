/*
 * Robolectric tests of MainActivity, MonitorService and CloudClient against a StandIn served by
 * one in-process HttpServer. Each test sets the handler field to choose what answers. start() runs
 * the real start and stops the service's worker, and each later service.poll() call is one read.
 * posted() reads the alerts that follow. Static MonitorService fields carry state across tests, so
 * they are reset before each one.
 */
package pl.qualalio.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** One server for the JVM, since CloudClient.BASE is read once; each test sets what answers. */
    static volatile HttpHandler handler;static final int PORT;
    static{try{HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);server.createContext("/",exchange->handler.handle(exchange));server.start();PORT=server.getAddress().getPort();System.setProperty("cloud.base","http://127.0.0.1:"+PORT+"/");}catch(IOException e){throw new ExceptionInInitializerError(e);}}
    /**
     * The local config names device "a", which is the first device, so StandIn answers the
     * controller API with a's data. hits counts only requests served by answer().
     */
    StandIn stand=new StandIn("a:PT6WIFI:Basen","b:PT5:Oczko");NotificationManager manager;volatile int hits;
    /**
     * MonitorService.active is static, so it is set back to false before each test. Cookies are
     * cleared so that every cloud test starts signed out.
     */
    @Before public void clean(){handler=stand;MonitorService.active=false;CookieManager.getInstance().removeAllCookies(null);manager=(NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);}
    static Intent intent(String config){return new Intent(RuntimeEnvironment.getApplication(),MonitorService.class).putExtra("config",config);}
    static String local(String model,String id){return "{\"transport\":\"local\",\"host\":\"127.0.0.1:"+PORT+"\",\"model\":\""+model+"\",\"id\":\""+id+"\",\"name\":\"Basen\"}";}
    /** Starts the real service, then stops its worker after the first poll so that the test drives poll. */
    static MonitorService start(Intent intent)throws Exception{MonitorService service=Robolectric.buildService(MonitorService.class,intent).create().startCommand(0,1).get();if(service.worker!=null){service.worker.shutdown();assertTrue(service.worker.awaitTermination(20,TimeUnit.SECONDS));service.poll();}return service;}
    /** Title and text of each alert posted since the last call; all notifications are then cleared. */
    String posted(){StringBuilder out=new StringBuilder();for(StatusBarNotification n:manager.getActiveNotifications())if(n.getId()!=100)out.append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');manager.cancelAll();return out.toString();}
    HttpHandler answer(int code,String body){return exchange->{hits++;exchange.getResponseHeaders().add("Set-Cookie","session=new");byte[] data=body.getBytes();exchange.sendResponseHeaders(code,data.length);try{exchange.getResponseBody().write(data);}finally{exchange.close();}};}

    @Test public void buttonsStartAndStopTheService()throws Exception{MainActivity activity=Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] values={"127.0.0.1:"+PORT,"PT6WIFI","a","Basen"};int[] fields={R.id.host,R.id.model,R.id.id,R.id.name};for(int i=0;i<4;i++)((EditText)activity.findViewById(fields[i])).setText(values[i]);
        activity.findViewById(R.id.local).performClick();Intent started=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();assertEquals(local("PT6WIFI","a"),started.getStringExtra("config"));
        MonitorService service=start(started);assertTrue(MonitorService.active);assertEquals("Wi-Fi · Basen",MonitorService.description);
        // The stop button only queues an intent, and the test hands it to onStartCommand itself,
        // with start id 2.
        activity.findViewById(R.id.stop).performClick();service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(),0,2);assertFalse(MonitorService.active);assertTrue(shadowOf(service).isStoppedBySelf());
        // The cloud button sends only the transport, with no host or device fields.
        activity.findViewById(R.id.cloud).performClick();assertEquals("{\"transport\":\"cloud\"}",shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("config"));
        activity.findViewById(R.id.login).performClick();assertEquals(CloudClient.BASE,shadowOf((WebView)activity.findViewById(R.id.web)).getLastLoadedUrl());}

    /**
     * The first poll inside start() reads the current state as a baseline, so nothing is
     * announced.
     */
    @Test public void historyModelAnnouncesAlarmsByName()throws Exception{MonitorService service=start(intent(local("PT6WIFI","a")));assertEquals("",posted());
        stand.control("device=a&raise=3");service.poll();assertEquals("QUALALIO TIME · Basen: Alarm: Brak wody\n",posted());
        // Code 1 is raised and cleared between two polls, so one "occurred and cleared" notice is
        // expected instead of two.
        stand.control("device=a&raise=1");stand.control("device=a&clear=1");service.poll();assertEquals("QUALALIO TIME · Basen: Alarm wystąpił i ustąpił: Brak odczytu wejścia\n",posted());}

    @Test public void stateModelAnnouncesItsAlarm()throws Exception{StandIn controller=new StandIn("b:PT5:Oczko");handler=controller;MonitorService service=start(intent(local("PT5","b")));assertEquals("",posted());
        controller.control("device=b&raise=4");service.poll();assertEquals("QUALALIO TIME · Basen: Alarm: Za wysoki poziom wody\n",posted());}

    @Test public void cloudTracksEachAllowedDevice()throws Exception{AppRun.signIn();MonitorService service=start(intent("{\"transport\":\"cloud\"}"));assertEquals("",posted());
        // The two devices' alerts are compared as a set, so their order does not matter. states is
        // keyed by device key.
        stand.control("device=a&raise=3");stand.control("device=b&raise=5");service.poll();assertEquals(Set.of("QUALALIO TIME · Basen: Alarm: Brak wody","QUALALIO TIME · Oczko: Alarm: Limit pojedynczej dolewki"),Set.of(posted().split("\n")));assertEquals(Set.of("a","b"),service.states.keySet());assertEquals("Cloud · urządzenia: 2",MonitorService.description);}

    /**
     * Notification 100 is the ongoing one, and a wake lock is held while monitoring runs.
     */
    @Test public void stopActionEndsMonitoring()throws Exception{MonitorService service=start(intent(local("PT6WIFI","a")));Notification ongoing=shadowOf(manager).getNotification(100);assertNotNull(ongoing);assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Action 0 of the ongoing notification carries the stop intent, which is delivered to the
        // service here.
        service.onStartCommand(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent(),0,2);assertFalse(MonitorService.active);assertTrue(shadowOf(service).isStoppedBySelf());service.onDestroy();
        assertEquals("Wyłączony",MonitorService.description);assertNull(shadowOf(manager).getNotification(100));assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());}

    @Test public void threeFailedReadsAlertOnceThenRestore()throws Exception{MonitorService service=start(intent(local("PT6WIFI","a")));posted();handler=new StandIn("z:PT6WIFI:Inny");
        for(int i=0;i<4;i++)service.poll();assertEquals("QUALALIO TIME · Połączenie: Brak łączności — odczyty i nowe alarmy są niedostępne.\n",posted());
        handler=stand;service.poll();assertEquals("QUALALIO TIME · Połączenie: Odczyt został przywrócony.\n",posted());}

    /**
     * After onDestroy, a new start with the same config must not announce code 3 again, although
     * it is still active.
     */
    @Test public void savedStateIsNotAnnouncedAgain()throws Exception{MonitorService service=start(intent(local("PT6WIFI","a")));stand.control("device=a&raise=3");service.poll();assertEquals("QUALALIO TIME · Basen: Alarm: Brak wody\n",posted());service.onDestroy();
        start(intent(local("PT6WIFI","a")));assertEquals("",posted());}
    /**
     * A start with no config and a start with an unknown transport each end the service.
     */
    @Test public void badStartsStopAndAStartWhileActiveKeepsTheConfig()throws Exception{for(Intent bad:new Intent[]{new Intent(RuntimeEnvironment.getApplication(),MonitorService.class),intent("{\"transport\":\"usb\"}")}){MonitorService service=start(bad);assertFalse(MonitorService.active);assertTrue(shadowOf(service).isStoppedBySelf());}
        // A second start while monitoring is active must keep the first, local config.
        MonitorService service=start(intent(local("PT6WIFI","a")));service.onStartCommand(intent("{\"transport\":\"cloud\"}"),0,2);assertEquals("local",service.config.getString("transport"));assertTrue(MonitorService.active);
        // A known code becomes its label, while unknown or non-numeric codes come back unchanged.
        assertEquals("Brak wody",MonitorService.alarmLabel("3"));assertEquals("8",MonitorService.alarmLabel("8"));assertEquals("E5",MonitorService.alarmLabel("E5"));}

    @Test public void cloudDropsDevicesThatLoseAccessAndStopsWithoutAny()throws Exception{AppRun.signIn();MonitorService service=start(intent("{\"transport\":\"cloud\"}"));
        // A device whose access is withdrawn is removed from states on the next poll.
        stand.control("device=b&allowed=false");service.poll();assertEquals(Set.of("a"),service.states.keySet());
        stand.control("device=a&allowed=false");service.poll();assertEquals("QUALALIO TIME · Cloud: Brak urządzeń z aktywnym dostępem do powiadomień. Monitorowanie wyłączone.\n",posted());assertFalse(MonitorService.active);assertTrue(shadowOf(service).isStoppedBySelf());
        stand.control("device=a&allowed=true");service=start(intent("{\"transport\":\"cloud\"}"));assertTrue(MonitorService.active);stand.control("logout=true");service.poll();
        assertEquals("QUALALIO TIME · Konto QUALALIO: Sesja wygasła lub cofnięto dostęp. Zaloguj się ponownie; monitoring wyłączony.\n",posted());assertFalse(MonitorService.active);assertTrue(shadowOf(service).isStoppedBySelf());}

    /**
     * With no session cookie, read throws SecurityException before making any request, so hits
     * stays 0.
     */
    @Test public void cloudReadFailures(){handler=answer(200,"{\"devices\":[]}");assertThrows(SecurityException.class,CloudClient::read);assertEquals(0,hits);
        // A 403 also throws SecurityException, after one request, and the cookie from that answer
        // is kept.
        CookieManager.getInstance().setCookie(CloudClient.BASE,"session=old");handler=answer(403,"");assertThrows(SecurityException.class,CloudClient::read);assertEquals(1,hits);assertEquals("session=new",CookieManager.getInstance().getCookie(CloudClient.BASE));
        handler=answer(500,"{}");assertEquals("Cloud niedostępny (500)",assertThrows(IOException.class,CloudClient::read).getMessage());
        // About 600 KiB of padding is expected to exceed the response-size limit.
        handler=answer(200,"{\"devices\":["+" ".repeat(600*1024)+"]}");assertEquals("Limit odpowiedzi Cloud",assertThrows(IOException.class,CloudClient::read).getMessage());
        // Thirty-three device entries ("{}," thirty-two times plus one) are expected to exceed the
        // device limit.
        handler=answer(200,"{\"devices\":["+"{},".repeat(32)+"{}]}");assertEquals("Limit urządzeń",assertThrows(IOException.class,CloudClient::read).getMessage());}

    /**
     * Stored state is read from the "monitor" preferences under the transport name.
     */
    @Test public void storedStateWithABadCursorIsSkippedAndUnparsableStateClearsAll()throws Exception{MonitorService service=start(intent(local("PT6WIFI","a")));
        // In the first case only device a's bad cursor is skipped, so b is kept. In the second,
        // "c":1 is not an object, so nothing is kept, even the valid b.
        for(String[] stored:new String[][]{{"{\"a\":{\"cursor\":\"x\"},\"b\":{\"cursor\":\"5\"}}","[b]"},{"{\"b\":{\"cursor\":\"5\"},\"c\":1}","[]"}}){service.states.clear();service.getSharedPreferences("monitor",Context.MODE_PRIVATE).edit().putString("local",stored[0]).commit();service.load();assertEquals(stored[1],service.states.keySet().toString());}}
}

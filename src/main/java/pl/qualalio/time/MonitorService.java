/*
 * Foreground service that polls every 10 seconds on one worker thread, either one local controller
 * or every permitted cloud device. Each poll normalizes the device statuses and feeds them to
 * per-device AlarmTracker instances, and the returned notices become high-importance
 * notifications. Tracker state is loaded from SharedPreferences under the transport name at start
 * and saved after each successful poll. The static active flag gates polling and alerts, and
 * setting it false leads to shutdown. Three consecutive failed polls raise one connection alert,
 * and the next success raises one restore alert.
 */
package pl.qualalio.time;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MonitorService extends Service {
    /**
     * The ongoing notification uses the low-importance channel. Alarm and connection alerts use
     * the high-importance channel with vibration.
     */
    static final String CHANNEL="time_monitor",ALERTS="time_alarms";
    /**
     * Indexed by alarm code 0..7, the same range AlarmTracker and accept allow.
     */
    static final String[] NAMES={"Nieprawidłowy czas","Brak odczytu wejścia","Deszcz","Brak wody","Za wysoki poziom wody","Limit pojedynczej dolewki","Limit dobowy dolewki","Błąd pamięci sterownika"};
    /**
     * These are static and volatile so other components and threads can read the monitoring state.
     * description is also the ongoing notification's text.
     */
    static volatile boolean active=false;static volatile String description="Wyłączony";
    /**
     * states is keyed by device key and capped at 32 in accept and load. failures counts
     * consecutive failed polls. Alert ids cycle through 200..223, so they never replace the
     * ongoing notification at id 100. lost records that the connection alert has already been
     * shown.
     */
    final Map<String,AlarmTracker> states=new LinkedHashMap<>();JSONObject config;ScheduledExecutorService worker;PowerManager.WakeLock wake;NotificationManager manager;int failures=0,nextNotification=200;boolean lost=false;
    @Override public IBinder onBind(Intent intent){return null;}
    @Override public void onCreate(){super.onCreate();manager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);manager.createNotificationChannel(new NotificationChannel(CHANNEL,"QUALALIO TIME — monitorowanie",NotificationManager.IMPORTANCE_LOW));NotificationChannel alerts=new NotificationChannel(ALERTS,"QUALALIO TIME — alarmy",NotificationManager.IMPORTANCE_HIGH);alerts.enableVibration(true);manager.createNotificationChannel(alerts);}
    /**
     * A null intent (a restart after the process was killed) or STOP shuts the service down. A
     * start while already active is ignored and keeps the old config. Any bad config, including an
     * unknown transport, ends in the catch and stops the service. load runs before the first poll,
     * which starts at once, so the restored trackers are used immediately.
     */
    @Override public int onStartCommand(Intent intent,int flags,int id){if(intent==null||"STOP".equals(intent.getAction())){active=false;stopSelf();return START_NOT_STICKY;}if(active)return START_NOT_STICKY;try{config=new JSONObject(intent.getStringExtra("config"));boolean cloud=config.optString("transport").equals("cloud");if(!cloud&&!config.optString("transport").equals("local"))throw new IllegalArgumentException();description=cloud?"Cloud — oczekiwanie na odczyt":"Wi-Fi — oczekiwanie na odczyt";active=true;startForeground(100,ongoing(description),ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"PAMELTIME:monitor");wake.acquire();load();worker=Executors.newSingleThreadScheduledExecutor();worker.scheduleWithFixedDelay(this::poll,0,10,TimeUnit.SECONDS);}catch(Exception e){active=false;stopSelf();}return START_NOT_STICKY;}
    /**
     * Tapping the notification opens MainActivity. The "Wyłącz" action sends STOP back to
     * onStartCommand.
     */
    Notification ongoing(String text){PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,MonitorService.class).setAction("STOP"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);return new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_time).setContentTitle("QUALALIO TIME — monitorowanie").setContentText(text).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE).addAction(new Notification.Action.Builder(null,"Wyłącz",stop).build()).build();}
    /**
     * Alerts are dropped once monitoring is off. Because the ids wrap after 223, at most 24 alerts
     * stay visible before older ones are replaced.
     */
    void alert(String title,String text){if(!active)return;PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);manager.notify(nextNotification++,new Notification.Builder(this,ALERTS).setSmallIcon(R.drawable.ic_time).setContentTitle("QUALALIO TIME · "+title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(open).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).build());if(nextNotification>=224)nextNotification=200;}
    /**
     * Example: "3" maps to NAMES[3]. A non-numeric or out-of-range value such as "E5" is returned
     * as it is.
     */
    static String alarmLabel(String value){try{int code=Integer.parseInt(value);if(code>=0&&code<NAMES.length)return NAMES[code];}catch(Exception ignored){}return value;}
    /**
     * Structured active_alarms wins: at most 8, filtered to codes 0..7 with decimal episodes, keyed
     * "code:episode". Otherwise plain alarms strings, at most 16, become keys directly. At most 64
     * events are read, and a missing field throws, failing the whole poll. A null alarm_sequence
     * makes the tracker skip the history checks. A 33rd device throws.
     */
    void accept(JSONObject status)throws Exception{String key=status.getString("key");String name=status.optString("name",key);AlarmTracker tracker=states.get(key);if(tracker==null){if(states.size()>=32)throw new Exception("Limit urządzeń");tracker=new AlarmTracker();states.put(key,tracker);}Set<String> current=new HashSet<>();JSONArray alarms=status.optJSONArray("active_alarms");if(alarms!=null)for(int i=0;i<Math.min(alarms.length(),8);i++){JSONObject a=alarms.getJSONObject(i);int code=a.getInt("code");String episode=a.getString("episode");if(code>=0&&code<=7&&AlarmTracker.decimal(episode))current.add(code+":"+episode);}else if((alarms=status.optJSONArray("alarms"))!=null)for(int i=0;i<Math.min(alarms.length(),16);i++)current.add(alarms.getString(i));List<AlarmTracker.Event> events=new ArrayList<>();JSONArray source=status.optJSONArray("events");if(source!=null)for(int i=0;i<Math.min(source.length(),64);i++){JSONObject e=source.getJSONObject(i);events.add(new AlarmTracker.Event(e.getString("sequence"),e.getString("episode"),e.getInt("code"),e.getInt("kind")));}String sequence=status.isNull("alarm_sequence")?null:status.optString("alarm_sequence",null);for(String notice:tracker.accept(status.optBoolean("online"),sequence,current,events)){if(notice.equals("OFFLINE"))alert(name,"Sterownik offline — brak aktualnego raportu.");else if(notice.equals("RESTORED"))alert(name,"Sterownik ponownie online.");else if(notice.equals("HISTORY_GAP"))alert(name,"Niepełna ciągłość historii. Część zdarzeń mogła zostać nadpisana lub pominięta po restarcie sterownika. Sprawdź stan urządzenia.");else if(notice.equals("SEQUENCE_RESET"))alert(name,"Zmieniła się numeracja zdarzeń. Sprawdź historię sterownika.");else alert(name,(notice.startsWith("PAST:")?"Alarm wystąpił i ustąpił: ":"Alarm: ")+alarmLabel(notice.substring(notice.indexOf(':')+1)));}}
    /**
     * PT6WIFI reads /api/status plus /api/alarms history. Other models read /api/state, where "",
     * "0" and "none" mean no alarm. The result has the same shape as a cloud device entry, so
     * accept handles both transports. online is always true because reaching this point means the
     * request succeeded.
     */
    JSONObject local()throws Exception{boolean withHistory=config.getString("model").equals("PT6WIFI");MainActivity.Reply status=MainActivity.network(config,withHistory?"/api/status":"/api/state","GET","");if(status.code!=200)throw new Exception("Brak odczytu");JSONObject raw=new JSONObject(status.body);MainActivity.verifyIdentity(config,raw);JSONObject normalized=new JSONObject();normalized.put("key",config.getString("id"));normalized.put("name",config.optString("name",config.getString("model")));normalized.put("online",true);if(withHistory){normalized.put("active_alarms",raw.getJSONArray("alarms"));MainActivity.Reply history=MainActivity.network(config,"/api/alarms","GET","");if(history.code!=200)throw new Exception("Brak historii");JSONObject parsed=new JSONObject(history.body);normalized.put("events",parsed.getJSONArray("events"));normalized.put("alarm_sequence",parsed.getString("sequence"));}else{JSONArray alarms=new JSONArray();String alarm=raw.optString("alarm","");if(!alarm.isEmpty()&&!alarm.equals("0")&&!alarm.equalsIgnoreCase("none"))alarms.put(alarm);normalized.put("alarms",alarms);}return normalized;}
    /**
     * Trackers of devices that are no longer allowed are removed before any accept call, so the
     * 32-device cap counts only current devices. With zero allowed devices, the service alerts and
     * stops. In local mode, only the configured id's tracker is kept.
     */
    void poll(){if(!active)return;try{if(config.optString("transport").equals("cloud")){JSONArray devices=CloudClient.read().getJSONArray("devices");Set<String> permitted=new HashSet<>();int count=0;for(int i=0;i<devices.length();i++){JSONObject d=devices.getJSONObject(i);if(d.optBoolean("allowed")){permitted.add(d.getString("key"));count++;}}states.keySet().retainAll(permitted);for(int i=0;i<devices.length();i++){JSONObject d=devices.getJSONObject(i);if(d.optBoolean("allowed"))accept(d);}if(count==0){alert("Cloud","Brak urządzeń z aktywnym dostępem do powiadomień. Monitorowanie wyłączone.");active=false;stopSelf();return;}description="Cloud · urządzenia: "+count;}else{states.keySet().retainAll(Collections.singleton(config.getString("id")));accept(local());description="Wi-Fi · "+config.optString("name",config.optString("model"));}
            // active is checked again because a STOP may have arrived during the poll. After this,
            // a SecurityException ends monitoring. Other errors are counted, and the third
            // consecutive one shows the connection alert once.
            if(lost)alert("Połączenie","Odczyt został przywrócony.");lost=false;failures=0;if(!active)return;save();manager.notify(100,ongoing(description+" · "+new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date())));
        }catch(SecurityException e){alert("Konto QUALALIO","Sesja wygasła lub cofnięto dostęp. Zaloguj się ponownie; monitoring wyłączony.");active=false;stopSelf();}catch(Exception e){if(!active)return;failures++;if(failures>=3){if(!lost)alert("Połączenie","Brak łączności — odczyty i nowe alarmy są niedostępne.");lost=true;description="Brak łączności — ponawiam odczyt";manager.notify(100,ongoing(description));}}}
    /**
     * Entries with an invalid cursor are skipped. At most 32 trackers and 16 active keys each are
     * restored. Any parse error clears everything, so every device restarts uninitialized and only
     * sets a new baseline.
     */
    void load(){try{String transport=config.optString("transport");JSONObject root=new JSONObject(getSharedPreferences("monitor",MODE_PRIVATE).getString(transport,"{}"));Iterator<String> keys=root.keys();while(keys.hasNext()&&states.size()<32){String key=keys.next();JSONObject item=root.getJSONObject(key);AlarmTracker state=new AlarmTracker();String cursor=item.optString("cursor");if(!AlarmTracker.decimal(cursor))continue;state.cursor=cursor;state.initialized=item.optBoolean("initialized");state.offline=item.optBoolean("offline");JSONArray active=item.optJSONArray("active");if(active!=null)for(int i=0;i<Math.min(16,active.length());i++)state.active.add(active.getString(i));states.put(key,state);}}catch(Exception e){states.clear();}}
    /**
     * The data is written only when the serialized text has changed, which avoids a write on every
     * 10-second poll. apply writes asynchronously.
     */
    void save(){try{JSONObject root=new JSONObject();for(Map.Entry<String,AlarmTracker> entry:states.entrySet()){AlarmTracker state=entry.getValue();JSONObject item=new JSONObject();item.put("cursor",state.cursor);item.put("initialized",state.initialized);item.put("offline",state.offline);item.put("active",new JSONArray(state.active));root.put(entry.getKey(),item);}String transport=config.optString("transport");String text=root.toString();SharedPreferences prefs=getSharedPreferences("monitor",MODE_PRIVATE);if(!text.equals(prefs.getString(transport,"")))prefs.edit().putString(transport,text).apply();}catch(Exception ignored){}}
    /**
     * shutdownNow interrupts a running poll. The wake lock is released only if it is held, and the
     * ongoing notification is removed.
     */
    @Override public void onDestroy(){active=false;description="Wyłączony";if(worker!=null)worker.shutdownNow();if(wake!=null&&wake.isHeld())wake.release();stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}
}

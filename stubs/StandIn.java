/*
 * Stand-in for the water top-up controllers and for the cloud service with its sign-in; it is not
 * them. One HTTP server on 127.0.0.1 keeps every device's state and computes each answer from it:
 * the first device answers the controller API (/api/status, /api/alarms, /api/state), every device
 * is in the signed-in cloud list (/time_monitor.php), and POST /control changes a device.
 * Run: java stubs/StandIn.java PORT KEY:MODEL:NAME...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves controller and cloud answers over HTTP from in-memory device state, computing each reply
 * from the Device objects when the request arrives. control changes a device's alarms, flags or
 * history, and handle reads them back; both are synchronized on the one handler, so a change and a
 * read never interleave. The controller paths describe only the first device given on the command
 * line. Each cloud list request consumes its session cookie and sets a fresh one, so a client that
 * keeps the old cookie gets 401 on its next read. A RuntimeException from bad input becomes a 400
 * reply.
 */
public final class StandIn implements HttpHandler {
    /**
     * One controller: its alarm numbering from 0, active alarms (code to episode) and the newest 16
     * history events. Older events are overwritten, so a reader that falls behind sees a gap.
     */
    static final class Device {
        final String key,model,name;boolean online=true,allowed=true;long sequence=0,episode=0;final TreeMap<Integer,Long> active=new TreeMap<>();final ArrayDeque<String> history=new ArrayDeque<>();
        Device(String spec){String[] part=spec.split(":",3);key=part[0];model=part[1];name=part[2];}
        void event(int code,long episode,int kind){history.addLast("{\"sequence\":\""+(++sequence)+"\",\"episode\":\""+episode+"\",\"code\":"+code+",\"kind\":"+kind+"}");if(history.size()>16)history.removeFirst();}
        String alarms(){StringJoiner out=new StringJoiner(",","[","]");active.forEach((code,episode)->out.add("{\"code\":"+code+",\"episode\":\""+episode+"\"}"));return out.toString();}
        String events(){return "["+String.join(",",history)+"]";}
    }
    final List<Device> devices=new ArrayList<>();final Set<String> sessions=new HashSet<>();static final Pattern SESSION=Pattern.compile("(?:^|;)\\s*session=([^;]*)");
    public StandIn(String... specs){for(String spec:specs)devices.add(new Device(spec));}
    static String quote(String text){return "\""+text.replace("\\","\\\\").replace("\"","\\\"")+"\"";}
    static Map<String,String> form(String text){Map<String,String> values=new HashMap<>();if(text!=null)for(String pair:text.split("&")){String[] part=pair.split("=",2);values.put(URLDecoder.decode(part[0],StandardCharsets.UTF_8),part.length>1?URLDecoder.decode(part[1],StandardCharsets.UTF_8):"");}return values;}
    void newSession(HttpExchange exchange){String session=UUID.randomUUID().toString();sessions.add(session);exchange.getResponseHeaders().add("Set-Cookie","session="+session+"; Path=/");}
    /**
     * device=KEY with raise=CODE, clear=CODE, online=, allowed= or restart=true (numbering from 0
     * again and history emptied, as after a controller reset); logout=true ends every session.
     * Returns null for an unknown device.
     */
    public synchronized String control(String query){Map<String,String> q=form(query);if("true".equals(q.get("logout"))){sessions.clear();return "OK";}Device d=null;for(Device each:devices)if(each.key.equals(q.get("device")))d=each;if(d==null)return null;
        if(q.containsKey("raise")){int code=Integer.parseInt(q.get("raise"));if(!d.active.containsKey(code)){d.active.put(code,++d.episode);d.event(code,d.episode,0);}}
        if(q.containsKey("clear")){int code=Integer.parseInt(q.get("clear"));Long episode=d.active.remove(code);if(episode!=null)d.event(code,episode,1);}
        if(q.containsKey("online"))d.online=Boolean.parseBoolean(q.get("online"));if(q.containsKey("allowed"))d.allowed=Boolean.parseBoolean(q.get("allowed"));
        if("true".equals(q.get("restart"))){d.sequence=0;d.history.clear();}
        return "OK";}
    @Override public synchronized void handle(HttpExchange exchange)throws IOException{String path=exchange.getRequestURI().getPath(),post=exchange.getRequestMethod().equals("POST")?new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8):null,body;int code=200;Device first=devices.get(0);String identity="{\"id\":"+quote(first.key)+",\"model\":"+quote(first.model)+",";
        try{
            if(path.equals("/api/status"))body=identity+"\"alarms\":"+first.alarms()+"}";
            else if(path.equals("/api/alarms"))body="{\"sequence\":\""+first.sequence+"\",\"events\":"+first.events()+"}";
            else if(path.equals("/api/state"))body=identity+"\"alarm\":\""+(first.active.isEmpty()?"":first.active.firstKey())+"\"}";
            else if(path.equals("/"))body="<form method=\"post\" action=\"login\">Użytkownik <input name=\"user\"> Hasło <input name=\"password\" type=\"password\"> <button>Zaloguj</button></form>";
            else if(path.equals("/login")&&post!=null){if(form(post).getOrDefault("user","").isEmpty()){code=403;body="Podaj użytkownika";}else{newSession(exchange);body="Zalogowano";}}
            else if(path.equals("/time_monitor.php")){Matcher m=SESSION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));if(!m.find()||!sessions.remove(m.group(1))){code=401;body="Zaloguj się";}else{newSession(exchange);StringJoiner list=new StringJoiner(",","{\"devices\":[","]}");for(Device d:devices)list.add("{\"key\":"+quote(d.key)+",\"name\":"+quote(d.name)+",\"allowed\":"+d.allowed+",\"online\":"+d.online+",\"alarm_sequence\":\""+d.sequence+"\",\"active_alarms\":"+d.alarms()+",\"events\":"+d.events()+"}");body=list.toString();}}
            else if(path.equals("/control")&&post!=null){body=control(exchange.getRequestURI().getRawQuery());if(body==null){code=404;body="Nieznane urządzenie";}}
            else{code=404;body="Nie ma";}
        }catch(RuntimeException e){code=400;body="Błędne zapytanie: "+e;}
        byte[] data=body.getBytes(StandardCharsets.UTF_8);exchange.getResponseHeaders().set("Content-Type",body.startsWith("{")?"application/json":"text/html; charset=utf-8");exchange.sendResponseHeaders(code,data.length);try(OutputStream output=exchange.getResponseBody()){output.write(data);}}
    public static void main(String[] args)throws IOException{HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(args[0])),0);server.createContext("/",new StandIn(Arrays.copyOfRange(args,1,args.length)));server.start();System.out.println("Stand-in: http://127.0.0.1:"+server.getAddress().getPort()+"/");}
}

/*
 * Keeps one device's alarm state between status reports and turns each report into an ordered list
 * of notice strings. accept compares the report's sequence with the stored cursor. A smaller
 * sequence resets the tracker. A larger one checks that the history events in between are
 * contiguous, then announces those events and any newly active alarms. cursor, initialized,
 * offline and active carry over between calls, so reports for one device must be passed in arrival
 * order.
 */
package pl.qualalio.time;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class AlarmTracker {
    /**
     * One history entry. sequence and episode are decimal strings, code must be 0..7, and only
     * kind 0 is ever announced.
     */
    public static final class Event {
        public String sequence;
        public String episode;
        public int code;
        public int kind;
        public Event(String sequence,String episode,int code,int kind){this.sequence=sequence;this.episode=episode;this.code=code;this.kind=kind;}
    }
    /**
     * cursor is the last accepted sequence. While initialized is false, a report only sets the
     * baseline and its history is not announced. active holds the "code:episode" keys seen in the
     * previous report.
     */
    public String cursor="0"; public boolean initialized=false; public boolean offline=false; public Set<String> active=new HashSet<>();

    // Unsigned 64-bit decimal without leading zeros.
    public static boolean decimal(String value){return value!=null&&value.matches("0|[1-9][0-9]{0,19}")&&(value.length()<20||value.compareTo("18446744073709551615")<=0);}
    // Numeric order of decimal strings: shorter is smaller, equal lengths compare lexically.
    public static int compare(String a,String b){return a.length()==b.length()?a.compareTo(b):Integer.compare(a.length(),b.length());}
    // Decimal string incremented by one.
    static String next(String value){char[] data=value.toCharArray();for(int i=data.length-1;i>=0;i--){if(data[i]<'9'){data[i]++;return new String(data);}data[i]='0';}return "1"+new String(data);}

    public List<String> accept(boolean online,String sequence,Set<String> alarms,List<Event> events){
        List<String> notices=new ArrayList<>();
        // Only the first offline report yields OFFLINE. The cursor and active set stay untouched,
        // so events from the outage are evaluated once the device is back online.
        if(!online){if(!offline)notices.add("OFFLINE");offline=true;return notices;}
        if(offline)notices.add("RESTORED");offline=false;
        // Example: cursor "120" and sequence "5" clears all state. History is then skipped for
        // this report, but every current alarm is announced again, and the cursor becomes "5".
        if(decimal(sequence)&&initialized&&compare(sequence,cursor)<0){notices.add("SEQUENCE_RESET");initialized=false;cursor="0";active.clear();}
        if(initialized&&decimal(sequence)&&compare(sequence,cursor)>0){
            // Ordering by numeric comparison also drops duplicate sequence numbers.
            SortedSet<String> sequences=new TreeSet<>(AlarmTracker::compare);
            for(Event e:events)if(decimal(e.sequence)&&compare(e.sequence,cursor)>0&&compare(e.sequence,sequence)<=0)sequences.add(e.sequence);
            // Example: cursor "9", sequence "12". Events 10,11,12 end with expected "13", so there
            // is no gap. Without event 11, item 12 does not match expected "11".
            boolean gap=false;String expected=next(cursor);
            for(String item:sequences){if(!item.equals(expected))gap=true;expected=next(item);}
            // This catches missing trailing events, such as having only 10 and 11 when the
            // sequence is 12.
            if(!expected.equals(next(sequence)))gap=true;if(gap)notices.add("HISTORY_GAP");
        }
        // This set stops one key from being announced twice in a single report, whether it comes
        // from history or from the active set.
        Set<String> announced=new HashSet<>();
        if(initialized&&decimal(sequence))for(Event e:events){
            // The same window (cursor, sequence] as the gap check, and only well-formed events are
            // used.
            if(!decimal(e.sequence)||!decimal(e.episode)||e.code<0||e.code>7||compare(e.sequence,cursor)<=0||compare(e.sequence,sequence)>0)continue;
            String key=e.code+":"+e.episode;
            // An event whose alarm is still active reports as ALARM; otherwise it is PAST, meaning
            // it occurred and cleared in between.
            if(e.kind==0&&announced.add(key))notices.add((alarms.contains(key)?"ALARM:":"PAST:")+e.code);
        }
        // These are alarms active now but not last time. A key without a colon is reported whole.
        for(String key:alarms)if(!active.contains(key)&&announced.add(key))notices.add("ALARM:"+key.split(":",2)[0]);
        active=new HashSet<>(alarms);
        // A missing or invalid sequence leaves the cursor as it was.
        if(decimal(sequence))cursor=sequence;
        initialized=true;
        return notices;
    }
}

/*
 * Unit tests for AlarmTracker.accept, which takes the online flag, the device's sequence, the set
 * of active "code:episode" keys and the history events, and returns notices such as ALARM, PAST,
 * HISTORY_GAP, SEQUENCE_RESET, OFFLINE and RESTORED. Each test feeds calls in order and checks the
 * notices and the stored cursor.
 */
package pl.qualalio.time;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class AlarmTrackerTest {
    static AlarmTracker.Event event(String sequence,String episode,int code,int kind){return new AlarmTracker.Event(sequence,episode,code,kind);}
    /**
     * Builds a tracker that already holds a cursor and is marked initialized, so its first accept
     * is treated as a continuation rather than as the first baseline.
     */
    static AlarmTracker at(String cursor){AlarmTracker tracker=new AlarmTracker();tracker.cursor=cursor;tracker.initialized=true;return tracker;}

    @Test public void baselineThenContiguousHistory(){AlarmTracker tracker=new AlarmTracker();
        assertEquals(List.of("ALARM:3"),tracker.accept(true,"5",Set.of("3:1"),List.of(event("5","1",3,0))));
        // From cursor 5, events 6, 7 and 8 follow on without a hole: code 2 (episode 2) is still
        // active, so it gives ALARM:2, while code 1 was raised and cleared in episode 3, so it
        // gives PAST:1.
        assertEquals(List.of("ALARM:2","PAST:1"),tracker.accept(true,"8",Set.of("3:1","2:2"),List.of(event("6","2",2,0),event("7","3",1,0),event("8","3",1,1))));assertEquals("8",tracker.cursor);}

    @Test public void missingMiddleOrTrailingEventIsAGap(){AlarmTracker tracker=at("9");
        // Event 11 is missing between 10 and 12, and on the next call 13 and 14 arrive while the
        // sequence says 15.
        assertEquals(List.of("HISTORY_GAP"),tracker.accept(true,"12",Set.of(),List.of(event("10","1",0,1),event("12","1",0,1))));
        assertEquals(List.of("HISTORY_GAP"),tracker.accept(true,"15",Set.of(),List.of(event("13","1",0,1),event("14","1",0,1))));}

    @Test public void smallerSequenceResetsAndAnnouncesCurrentAlarmsAgain(){AlarmTracker tracker=at("120");tracker.active.add("3:1");
        assertEquals(List.of("SEQUENCE_RESET","ALARM:3"),tracker.accept(true,"5",Set.of("3:1"),List.of(event("5","9",4,0))));assertEquals("5",tracker.cursor);}

    @Test public void offlineOnceThenRestored(){AlarmTracker tracker=at("4");
        assertEquals(List.of("OFFLINE"),tracker.accept(false,null,Set.of("1:1"),List.of()));assertEquals(List.of(),tracker.accept(false,null,Set.of("1:1"),List.of()));
        assertEquals(List.of("RESTORED","ALARM:1"),tracker.accept(true,"4",Set.of("1:1"),List.of()));}

    @Test public void malformedEventsAndSequencesAreSkipped(){AlarmTracker tracker=at("4");
        // Only the last event counts here: the others have episode "x", code 9 or sequence "05".
        // Code 2 is not in the active set, so it is reported as PAST.
        assertEquals(List.of("PAST:2"),tracker.accept(true,"5",Set.of(),List.of(event("5","x",1,0),event("5","1",9,0),event("05","1",3,0),event("5","1",2,0))));
        // An unparsable sequence gives no notices and leaves the cursor at 5.
        assertEquals(List.of(),tracker.accept(true,"six",Set.of(),List.of(event("6","1",1,0))));assertEquals("5",tracker.cursor);}
}

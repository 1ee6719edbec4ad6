/*
 * Checks the event log as JS sees it through EventLogModule: what logEvent answers with, and where
 * events written by the geofence receiver fall among JS events. It also checks that the list
 * survives a new EventLog over the same preferences, and that an event without a message is
 * refused.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.location.Geofence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import si.ralnonex.host.staff.event_log.EventLog;

@RunWith(RobolectricTestRunner.class)
public class EventLogModuleTest {
    private EventLogModule eventLog;

    @Before
    public void setUp() {
        Host.boot();
        eventLog = Host.module(EventLogModule.class);
    }

    private static WritableNativeMap jsEvent(String message) {
        WritableNativeMap event = new WritableNativeMap();
        event.putString("message", message);
        event.putString("type", "app");
        return event;
    }

    private Host.Answer log(WritableNativeMap event) {
        return Host.call(a -> eventLog.logEvent(event, a));
    }

    private static List<String> messages(EventLogModule module) {
        // getEvents answers with an array of event maps, of which only the messages are kept.
        ReadableArray events = (ReadableArray) Host.call(module::getEvents).value();
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) messages.add(events.getMap(i).getString("message"));
        return messages;
    }

    @Test
    public void eventsFromJsAndFromReceiversComeBackInOrderAndOutliveTheLog() throws Exception {
        WritableNativeMap opened = jsEvent("Opened the app");
        WritableNativeMap data = new WritableNativeMap();
        data.putString("screen", "home");
        opened.putMap("data", data);
        // logEvent answers with the stored event, so the data map and a time stamped on the native
        // side come back.
        ReadableMap stored = (ReadableMap) log(opened).value();
        assertEquals("Opened the app", stored.getString("message"));
        assertEquals("app", stored.getString("type"));
        assertEquals("home", stored.getMap("data").getString("screen"));
        assertTrue(stored.getDouble("time") > 0);

        // An exit written by the receiver, not by JS, lands between the two JS events.
        GeofenceBroadcastReceiverTest.transition(Geofence.GEOFENCE_TRANSITION_EXIT, "gate");
        assertNull(log(jsEvent("Closed the app")).error());

        List<String> expected = List.of("Opened the app", "Geofence gate exited (radius: 150.000000m)", "Closed the app");
        assertEquals(expected, messages(eventLog));

        // The process starts again: the log is created anew over the same preferences.
        Field instance = EventLog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A new module reads the same three messages, so they came from preferences and not from
        // the old instance.
        assertEquals(expected, messages(Host.module(EventLogModule.class)));
    }

    @Test
    public void anEventWithoutAMessageIsRejected() {
        WritableNativeMap event = new WritableNativeMap();
        event.putString("type", "app");
        // The event is rejected without a message and nothing is stored, so the log stays empty.
        assertNotNull(log(event).error());
        assertEquals(List.of(), messages(eventLog));
    }
}

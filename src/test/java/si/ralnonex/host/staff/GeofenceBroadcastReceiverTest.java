/*
 * Drives GeofenceBroadcastReceiver with geofencing intents shaped as Play services sends them. It
 * checks only what the receiver writes to the event log and what work it queues, since queued work
 * never runs here. The helpers transition, events and messages are also used by the other host
 * tests to send transitions and read the log back.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import si.ralnonex.host.staff.event_log.Event;
import si.ralnonex.host.staff.event_log.EventLog;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {
    private GeofencingModule geofencing;

    @Before
    public void setUp() {
        Host.boot();
        // Workers are created but their work never starts: only what is queued is looked at here.
        Host.workManager(command -> { });
        geofencing = Host.module(GeofencingModule.class);
        // The stored geofence gate has two controllers, c-1 and c-2, which the queued unlock
        // reports joined.
        assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence("gate", "c-1", "c-2"), a)).error());
    }

    /** Play services' part: the transition and the triggering geofences, sent to the receiver. */
    static void transition(int transition, String... ids) {
        ArrayList<Geofence> triggering = new ArrayList<>();
        for (String id : ids) {
            // Every triggering geofence gets radius 150, the number the entered and exited
            // messages print, even for ids that are not stored.
            triggering.add(new Geofence.Builder().setRequestId(id).setCircularRegion(46.05, 14.5, 150)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
        }
        // The extras use GeofencingEvent's own keys so that GeofencingEvent can read them back
        // from the intent.
        Intent intent = new Intent(Host.app(), GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_GEOFENCES, triggering);
        Host.app().sendBroadcast(intent);
        // The receiver runs on the main looper, so the looper is idled before the caller reads the
        // log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<ReadableMap> events() {
        List<ReadableMap> events = new ArrayList<>();
        for (Event event : EventLog.getInstance(Host.app()).getEvents()) events.add(event.toJsObject());
        return events;
    }

    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ReadableMap event : events()) messages.add(event.getString("message"));
        return messages;
    }

    @Test
    public void enterOfAStoredGeofenceQueuesOneUnlockWorkerForTheUser() throws Exception {
        assertNull(Host.call(a -> geofencing.setCurrentUser("user-1", "device-1", a)).error());

        // GATE differs from the stored gate only in case, and elsewhere is not stored. One worker
        // is still queued and the triggered message names gate, so the match ignores case.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "GATE", "elsewhere");

        assertEquals(1, Host.work(AutomaticSmartDoorWorker.class).size());
        assertEquals(List.of("Geofence GATE entered (radius: 150.000000m)", "Geofence elsewhere entered (radius: 150.000000m)",
                "Geofence gate triggered", "Auto unlock started"), messages());
        // The fourth event, Auto unlock started, carries the worker's settings as strings.
        ReadableMap started = events().get(3).getMap("data");
        assertEquals("c-1, c-2", started.getString("controllers"));
        assertEquals("user-1", started.getString("userId"));
        assertEquals("device-1", started.getString("userDeviceId"));
        // Numbers come back in string form: the RSSI as -70 with no fraction, the delay as 0.0.
        assertEquals("-70", started.getString("rssi"));
        assertEquals("0.0", started.getString("delaySeconds"));
    }

    @Test
    public void withoutAUserOrAStoredMatchOrOnExitNothingIsQueued() throws Exception {
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "gate");
        // Without a user, only this one message is logged; not even the entered message is
        // written.
        assertEquals(List.of("Auto unlock can't run, user info is not set"), messages());

        assertNull(Host.call(a -> geofencing.setCurrentUser("user-1", "device-1", a)).error());
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "elsewhere");
        // An unstored id and an exit are both logged, yet neither one queues work.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "gate");

        assertTrue(Host.work(AutomaticSmartDoorWorker.class).isEmpty());
        assertEquals(List.of("Auto unlock can't run, user info is not set", "Geofence elsewhere entered (radius: 150.000000m)",
                "Geofence gate exited (radius: 150.000000m)"), messages());
    }
}

/*
 * Runs one automatic unlock from start to finish. setUp stores a user, a geofence named gate tied
 * to one controller, and a key pair for that user, keeping the public key. The test places a
 * controller with that id at a BLE address, sends an enter for gate through the receiver, and
 * waits for the worker to finish. It then checks the command the controller received, the first
 * posted notification's text, and the exact log sequence.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;

import com.google.android.gms.location.Geofence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AutomaticUnlockTest {
    private static final UUID CONTROLLER = UUID.fromString("6a1f5d2e-90b4-4c1e-8f3a-2b7c9d0e1f22");

    private String publicKey;

    @Before
    public void setUp() {
        Host.boot();
        // A single thread runs the queued work, separate from the test thread.
        Host.workManager(Executors.newSingleThreadExecutor());
        GeofencingModule geofencing = Host.module(GeofencingModule.class);
        assertNull(Host.call(a -> geofencing.setCurrentUser("user-auto", "device-1", a)).error());
        assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence("gate", CONTROLLER.toString()), a)).error());
        publicKey = (String) Host.call(a -> Host.module(SigningModule.class).generateKeyPair("user-auto", a)).value();
    }

    @Test
    public void enteringTheGeofenceUnlocksTheDoorWithASignedCommand() throws Exception {
        Host.Controller controller = new Host.Controller(CONTROLLER, "AA:BB:CC:DD:EE:01");

        GeofenceBroadcastReceiverTest.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "gate");
        assertEquals(WorkInfo.State.SUCCEEDED, Host.finalState(AutomaticSmartDoorWorker.class));

        // The written bytes must verify against the stored public key; the message then splits on
        // dots into four fields.
        String[] command = Host.verifiedMessage(controller.written(), publicKey).split("\\.");
        // The fixed first field, then a positive number, then the device id and controller id
        // given in setUp.
        assertEquals("5000", command[0]);
        assertTrue(Long.parseLong(command[1]) > 0);
        assertEquals("device-1", command[2]);
        assertEquals(CONTROLLER.toString(), command[3]);

        List<Notification> notifications = shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("Door unlocked", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The whole log in order, from the receiver's entered message to the worker's exit.
        assertEquals(List.of("Geofence gate entered (radius: 150.000000m)", "Geofence gate triggered",
                "Auto unlock started", "Auto unlock started", "Started scanning for devices", "Found device",
                "Waiting to get in range", "Waiting out delay", "Starting unlock", "Door unlocked", "Auto unlock exited"),
                GeofenceBroadcastReceiverTest.messages());
    }
}

/*
 * Checks that the Cancel action on an unlock's notification stops that unlock. Each test registers
 * geofences whose controller ids are random, so each worker keeps scanning. It waits for the
 * scanning notification and then fires the Cancel intent, just as a tap would.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;

import androidx.work.WorkInfo;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class CancelUnlockTest {
    /**
     * Registers geofences whose controllers are nowhere near, so each unlock keeps scanning, and
     * enters them all at once.
     */
    private static ShadowNotificationManager enter(Executor executor, String userId, String... geofenceIds) {
        Host.boot();
        Host.workManager(executor);
        GeofencingModule geofencing = Host.module(GeofencingModule.class);
        assertNull(Host.call(a -> geofencing.setCurrentUser(userId, "device-3", a)).error());
        for (String id : geofenceIds) {
            assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence(id, UUID.randomUUID().toString()), a)).error());
        }
        // Bluetooth is enabled only after registration, right before the enter, so the workers can
        // start scanning.
        shadowOf(Host.app().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);

        GeofenceBroadcastReceiverTest.transition(Geofence.GEOFENCE_TRANSITION_ENTER, geofenceIds);
        return shadowOf(Host.app().getSystemService(NotificationManager.class));
    }

    @Test
    public void theNotificationsCancelActionStopsTheUnlock() throws Exception {
        ShadowNotificationManager notifications = enter(Executors.newSingleThreadExecutor(), "user-cancel", "gate");
        // Waits for the worker's first notification, since the worker runs on another thread.
        Host.idleUntil(() -> notifications.size() > 0);
        Notification scanning = notifications.getAllNotifications().get(0);
        assertEquals("Scanning for devices...", scanning.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Cancel", scanning.actions[0].title);

        // Sending the action's PendingIntent plays the user's tap on Cancel.
        scanning.actions[0].actionIntent.send();

        // The end state must be cancellation, not success or failure.
        assertEquals(WorkInfo.State.CANCELLED, Host.finalState(AutomaticSmartDoorWorker.class));
        Host.idleUntil(() -> GeofenceBroadcastReceiverTest.messages().contains("Auto unlock exited"));
        // No device was found, so the cancel ended a scan that was still running, and no scan may
        // be left active.
        assertFalse(GeofenceBroadcastReceiverTest.messages().contains("Found device"));
        assertTrue(shadowOf(Host.app().getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());
    }

    @Test
    public void eachNotificationCancelsItsOwnUnlock() throws Exception {
        // A cached pool lets both workers run at once, so each one posts its own notification.
        ShadowNotificationManager notifications = enter(Executors.newCachedThreadPool(), "user-cancel-2", "gate", "yard");
        Host.idleUntil(() -> notifications.size() == 2);
        // Every notification's Cancel is sent, and all of the work must end cancelled, not just
        // one.
        for (Notification notification : notifications.getAllNotifications()) notification.actions[0].actionIntent.send();

        Host.idleUntil(() -> {
            try {
                return Host.work(AutomaticSmartDoorWorker.class).stream().allMatch(info -> info.getState() == WorkInfo.State.CANCELLED);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}

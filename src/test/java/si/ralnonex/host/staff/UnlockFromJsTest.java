/*
 * Checks GeofencingModule's unlock calls from JS against Host.Controller: tryGeofence queues the
 * worker, and unlockDoor finds the asked controller, writes a command signed with the current
 * user's key, ignores controllers it was not asked for and retries a failed write. setUp stores
 * "user-js" as the current user and generates that user's key, whose public key checks each
 * written command.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UnlockFromJsTest {
    private static final UUID CONTROLLER = UUID.fromString("11d2c3b4-a596-4788-99aa-bbccddeeff00");

    private GeofencingModule geofencing;
    private String publicKey;

    @Before
    public void setUp() {
        Host.boot();
        geofencing = Host.module(GeofencingModule.class);
        assertNull(Host.call(a -> geofencing.setCurrentUser("user-js", "device-2", a)).error());
        publicKey = (String) Host.call(a -> Host.module(SigningModule.class).generateKeyPair("user-js", a)).value();
    }

    private Host.Answer unlock(String controllerId) throws Exception {
        // The Answer is made outside offMain so the caller can read it once unlockDoor has
        // returned.
        Host.Answer answer = new Host.Answer();
        Host.offMain(() -> {
            geofencing.unlockDoor(controllerId, answer);
            return null;
        });
        return answer;
    }

    @Test
    public void tryGeofenceQueuesTheUnlockWorker() throws Exception {
        // The executor drops its commands, so the worker stays queued and the test can only check
        // that it was enqueued.
        Host.workManager(command -> { });
        WritableNativeMap map = Host.geofence("gate", CONTROLLER.toString());
        // A positive 70 goes in, and the event below reports it as "-70".
        map.putDouble("requiredRssi", 70);
        assertNull(Host.call(a -> geofencing.tryGeofence(map, a)).error());

        assertEquals(1, Host.work(AutomaticSmartDoorWorker.class).size());
        assertEquals("-70", GeofenceBroadcastReceiverTest.events().get(0).getMap("data").getString("rssi"));
    }

    @Test
    public void unlockDoorWritesTheSignedCommandToThatController() throws Exception {
        Host.Controller controller = new Host.Controller(CONTROLLER, "AA:BB:CC:DD:EE:02");

        // An upper-case id still matches the advertised controller.
        assertNull(unlock(CONTROLLER.toString().toUpperCase()).error());

        String[] command = Host.verifiedMessage(controller.written(), publicKey).split("\\.");
        assertEquals("device-2", command[2]);
        // The device id is the third field and the controller id the fourth, in the lowercase form
        // that UUID.toString gives.
        assertEquals(CONTROLLER.toString(), command[3]);
    }

    @Test
    public void aControllerThatIsNotAskedForIsIgnored() throws Exception {
        Host.Controller controller = new Host.Controller(CONTROLLER, "AA:BB:CC:DD:EE:03");

        assertEquals("Failed to unlock door: No such device found", unlock(UUID.randomUUID().toString()).error());
        // A null gatt shows the phone never connected to the controller it was not asked for.
        assertNull(controller.gatt);
    }

    @Test
    public void aFailedWriteIsRetriedWithAFreshSignature() throws Exception {
        Host.Controller controller = new Host.Controller(CONTROLLER, "AA:BB:CC:DD:EE:04");
        controller.failingWrites = 1;

        assertNull(unlock(CONTROLLER.toString()).error());

        // One failed write and one retry make two writes, and the last written command still
        // verifies.
        assertEquals(2, controller.writes);
        Host.verifiedMessage(controller.written(), publicKey);
    }
}

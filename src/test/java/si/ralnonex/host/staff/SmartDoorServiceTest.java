/*
 * Drives SmartDoorService directly against Host.Controller to check that aborting an unlock ends
 * the run as Aborted and that the same service can still finish a later run. Each test boots Host,
 * builds the service over a new BleManager and generates a key for "user-sds". The unlock helper
 * runs unlockDoor off the main thread, records each reported state in states and lets the test
 * react to it, so the last recorded state is the run's outcome.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import si.ralnonex.ble.BleManager;
import si.ralnonex.smartdevice.DoorUnlockRequestSettings;
import si.ralnonex.smartdevice.SmartDoorService;
import si.ralnonex.smartdevice.SmartDoorService.State;

@RunWith(RobolectricTestRunner.class)
public class SmartDoorServiceTest {
    private static final UUID CONTROLLER = UUID.fromString("7b2e6f3a-1c4d-4e5f-a6b7-c8d9e0f1a2b3");

    private SmartDoorService service;
    /**
     * Cleared by each unlock, so it holds only the latest run's states.
     */
    private final List<State> states = new ArrayList<>();
    private String publicKey;

    @Before
    public void setUp() {
        Host.boot();
        service = new SmartDoorService(new BleManager(Host.app()));
        publicKey = (String) Host.call(a -> Host.module(SigningModule.class).generateKeyPair("user-sds", a)).value();
    }

    /** Runs one unlock as GeofencingModule.unlockDoor asks for it, calling onState at each state. */
    private void unlock(Consumer<State> onState) throws Exception {
        states.clear();
        // offMain returns only after unlockDoor returns, and the looper keeps turning meanwhile so
        // the Bluetooth callbacks can arrive.
        Host.offMain(() -> {
            service.unlockDoor(new DoorUnlockRequestSettings.Builder()
                    .addControllerId(CONTROLLER.toString())
                    .setUserId("user-sds")
                    .setUserDeviceId("device-5")
                    .setThrowOnNoDeviceFound(true)
                    .setMinRequiredRSSI(-127)
                    .setServiceUuid(new ParcelUuid(Host.SERVICE_UUID))
                    .setCharacteristicName("auto-unlock")
                    .build(), state -> {
                states.add(state);
                onState.accept(state);
            });
            return null;
        });
    }

    @Test
    public void anUnlockAfterAnAbortedOneStillUnlocks() throws Exception {
        Host.Controller controller = new Host.Controller(CONTROLLER, "AA:BB:CC:DD:EE:05");

        unlock(state -> {
            // abortUnlock is called from inside the state callback, on the unlocking thread, once
            // connecting has begun.
            if (state == State.Connecting) service.abortUnlock();
        });
        assertEquals(State.Aborted, states.get(states.size() - 1));
        // Aborting at Connecting means no command is written.
        assertNull(controller.written());

        // The same service instance is reused, so anything the aborted run left behind would show
        // here.
        unlock(state -> { });
        assertEquals(State.Finished, states.get(states.size() - 1));
        // The device id is the third dot-separated field of the door command, which verifies with
        // the public key from setUp.
        assertEquals("device-5", Host.verifiedMessage(controller.written(), publicKey).split("\\.")[2]);
    }

    @Test
    public void anAbortWhileAStageGivesUpEndsTheRunAborted() throws Exception {
        Host.Controller controller = new Host.Controller(CONTROLLER, "AA:BB:CC:DD:EE:06");
        // The first three writes report GATT_FAILURE; the abort below is timed to the moment the
        // phone gives up after them.
        controller.failingWrites = 3;

        unlock(state -> {
            if (state != State.UnlockingDoor) return;
            // The user aborts just as the phone gives up writing and drops the link, which the
            // controller's side reports once it counts the link as up.
            controller.gatt.connect();
            // The controller's wrapper from accept is kept, so writes are still counted and failed
            // through the new callback.
            BluetoothGattCallback door = shadowOf(controller.gatt).getGattCallback();
            shadowOf(controller.gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // The abort goes first and the event is forwarded after it, so the abort is in
                    // place before the phone learns of the state change.
                    service.abortUnlock();
                    door.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    door.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
        });
        // When the abort and the write failure meet, the run still ends as Aborted.
        assertEquals(State.Aborted, states.get(states.size() - 1));
    }
}

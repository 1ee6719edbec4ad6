/*
 * Exercises BleDevice against a Robolectric Bluetooth stack in which one fixed remote device
 * accepts every GATT connection. setUp installs an interceptor that records each BluetoothGatt
 * opened to that device in links, so links.size counts the links made and links.get(n) is the n-th
 * one. Tests swap a link's GATT callback to hold back or alter what the phone side hears. Results
 * are read through Result, and each step idles the main looper so the callbacks have run before
 * anything is asserted.
 */
package si.ralnonex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    private Application app;
    private BluetoothDevice device;
    private final List<BluetoothGatt> links = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:10");
        // The peripheral accepts every connection and offers one service.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            links.add(gatt);
            // A new random service UUID is added for each link, so every connection has exactly
            // one service to discover.
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            // Reporting connected from inside the interceptor makes each connection attempt
            // succeed at once.
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a callback was finished with. */
    private static final class Result<T> implements si.ralnonex.util.ResultCallback<T> {
        Throwable problem;
        T data;
        boolean finished;

        @Override
        public void onFinished(Throwable problem, T data) {
            this.problem = problem;
            this.data = data;
            finished = true;
        }
    }

    /**
     * Returns a device whose first connection finished without a problem; links then holds that
     * single link at index 0.
     */
    private BleDevice connected() {
        BleDevice ble = new BleDevice(app, device);
        Result<Void> connect = new Result<>();
        ble.connect(connect);
        idle();
        assertTrue(connect.finished);
        assertNull(connect.problem);
        return ble;
    }

    @Test
    public void namesThatAreNotAControllersGiveNoControllerId() {
        // Two names that start with ADC, one with a suffix and one with none, must both give no
        // controller id.
        shadowOf(device).setName("ADC_A");
        assertNull(new BleDevice(app, device).getControllerId());
        shadowOf(device).setName("ADC");
        assertNull(new BleDevice(app, device).getControllerId());
    }

    @Test
    public void aDroppedLinkIsConnectedAgainOnTheNextConnect() {
        BleDevice ble = connected();

        // The drop comes from the device side, not from BleDevice, so only the GATT callback tells
        // it that the link is gone.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertFalse(ble.isConnected());

        ble.connect(new Result<>());
        idle();
        // A second entry in links shows that connect opened a new GATT link instead of reusing the
        // dropped one.
        assertEquals(2, links.size());
        assertTrue(ble.isConnected());
    }

    @Test
    public void aForcedDisconnectFailsTheRequestInFlightAndFreesTheQueue() {
        BleDevice ble = connected();
        // The peripheral never answers the RSSI read.
        shadowOf(links.get(0)).setGattCallback(new BluetoothGattCallback() { });
        Result<Integer> pending = new Result<>();
        ble.readRSSI(pending);
        idle();
        assertFalse(pending.finished);

        // The forced disconnect must end the stuck read with a problem instead of leaving it
        // pending.
        ble.disconnect(true, new Result<>());
        idle();
        assertNotNull(pending.problem);

        ble.connect(new Result<>());
        idle();
        shadowOf(links.get(1)).setRssi(-45);
        Result<Integer> rssi = new Result<>();
        // This read on the new link completes with the value set on links[1], which shows the
        // stuck read no longer holds the queue.
        ble.readRSSI(rssi);
        idle();
        assertEquals(Integer.valueOf(-45), rssi.data);
    }

    @Test
    public void aServiceDiscoveryThatFailsIsAnError() {
        BleDevice ble = connected();
        BluetoothGattCallback phone = shadowOf(links.get(0)).getGattCallback();
        shadowOf(links.get(0)).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Forwards the discovery to the phone's original callback, but with GATT_FAILURE
                // as the status.
                phone.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
            }
        });

        Result<List<BluetoothGattService>> services = new Result<>();
        ble.discoverServices(services);
        idle();
        assertTrue(services.finished);
        assertNotNull(services.problem);
    }
}

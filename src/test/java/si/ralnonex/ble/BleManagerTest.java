/*
 * Checks two rules of the BLE layer on a Robolectric adapter that is enabled, with scan and
 * connect permissions granted. The device dictionary keys devices by address. A scan started with
 * a time limit calls its finish callback once, whether stopScan or the timer ends it.
 */
package si.ralnonex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void aNewHandleForAKnownAddressKeepsItsDevice() {
        BleManager manager = new BleManager(app);
        BleDevice known = manager.addDeviceToDictionary(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:20"), true);

        // A new BluetoothDevice object for the same address, passed with false this time, still
        // gives back the same BleDevice.
        assertSame(known, manager.addDeviceToDictionary(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:20"), false));
    }

    @Test
    public void aTimedScanFinishesOnceHoweverItEnds() {
        BleScanner scanner = new BleScanner(app, () -> adapter, new ScanCallback() { });
        ScanSettings settings = new ScanSettings.Builder().build();
        AtomicInteger finished = new AtomicInteger();

        // The scan is stopped by hand first, then the looper is idled for two seconds; the count
        // must rise by one, not two.
        scanner.startScan(1000, null, settings, (error, result) -> finished.incrementAndGet());
        scanner.stopScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, finished.get());

        scanner.startScan(1000, null, settings, (error, result) -> finished.incrementAndGet());
        // This time the looper is idled before stopScan is called, and the count must still rise
        // by exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        scanner.stopScan();
        assertEquals(2, finished.get());
    }
}

/*
 * Starts and stops BLE scans on the adapter's LE scanner, delivering results to one fixed
 * ScanCallback and signalling the end of a scan through a per-call ResultCallback. A timed scan
 * posts a delayed stop on the main looper; mScanSessionId is a counter that stopScan bumps so that
 * a pending timeout can tell it has been overtaken. mCurrentScanCallback holds the finish callback
 * of the latest timed scan so that stopScan finishes it once. On Android 12 or newer, both start
 * and stop return false and do nothing if BLUETOOTH_SCAN is not granted.
 */
package si.ralnonex.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Supplier;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import si.ralnonex.util.ResultCallback;

public class BleScanner {
    private static final String TAG = "AdcBleScanner";
    private final Context mContext;
    /**
     * Queried on every use rather than once, so the current adapter from the supplier is always
     * used.
     */
    private final Supplier<BluetoothAdapter> mBluetoothAdapterSupplier;
    private final ScanCallback mScanCallback;
    /**
     * Starts at 0 and is only incremented, by stopScan.
     */
    private final AtomicInteger mScanSessionId = new AtomicInteger();
    /**
     * Set only for scans with a positive timeout; cleared by the timeout or by stopScan.
     */
    private ResultCallback<Void> mCurrentScanCallback;

    public BleScanner(Context context, Supplier<BluetoothAdapter> bluetoothAdapterSupplier, ScanCallback scanCallback) {
        mContext = context;
        mBluetoothAdapterSupplier = bluetoothAdapterSupplier;
        mScanCallback = scanCallback;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapterSupplier.get();
    }

    /**
     * When the permission is missing it returns false without ever calling callback.
     */
    public boolean startScan(final long timeoutMs, List<ScanFilter> scanFilters, ScanSettings scanSettings, ResultCallback<Void> callback) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Scan failed, missing BLUETOOTH_SCAN permission");
                return false;
            }
        }

        Log.d(TAG, "Starting scan");
        getBluetoothAdapter().getBluetoothLeScanner().startScan(scanFilters, scanSettings, mScanCallback);
        Log.d(TAG, "Scan started");

        // With no positive timeout the callback finishes immediately while the scan keeps running
        // until stopScan, and the scan is not stored in mCurrentScanCallback.
        if(timeoutMs > 0) {
            // The timeout only stops the scan if no stopScan call happened in the meantime
            int scanSessionId = mScanSessionId.intValue();
            mCurrentScanCallback = callback;

            Log.d(TAG, String.format("Starting %dms timeout for session id %d", timeoutMs, scanSessionId));
            // The delayed task runs on the main thread. Example: a scan starts in session 3 with
            // 10000 ms; stopScan at 4000 ms sets the id to 4 and finishes the callback; at 10000
            // ms 4 differs from 3, so nothing happens.
            new Handler(mContext.getMainLooper()).postDelayed(() -> {
                Log.d(TAG, String.format("Scan timeout for session id %d expired", scanSessionId));
                if(mScanSessionId.intValue() == scanSessionId) {
                    Log.d(TAG, "scanSessionId still matched, stopping scan");
                    BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                    // getBluetoothLeScanner returns null while Bluetooth is off, hence the state
                    // check before stopping.
                    if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    }
                    // The field is cleared only if it still belongs to this scan, so a newer timed
                    // scan keeps its pending callback for stopScan.
                    if(mCurrentScanCallback == callback)
                        mCurrentScanCallback = null;
                    // A changed session id means stopScan already finished this callback
                    callback.onFinished(null, null);
                }
            }, timeoutMs);
        }
        else {
            callback.onFinished(null, null);
        }

        return true;
    }

    public boolean stopScan() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Scan failed, missing BLUETOOTH_SCAN permission");
                return false;
            }
        }
        // The increment comes before anything else, so every timeout posted earlier sees a
        // mismatch even if the adapter is off.
        mScanSessionId.incrementAndGet();
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        // Finishing and clearing here means a second stopScan does not call the same callback
        // again.
        if(mCurrentScanCallback != null) {
            mCurrentScanCallback.onFinished(null, null);
            mCurrentScanCallback = null;
        }
        return true;
    }
}

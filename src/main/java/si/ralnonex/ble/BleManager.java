/*
 * Tracks BLE devices found by scans or already known to the system, keyed by address, and runs
 * scans through a BleScanner. init must succeed first, because it builds the scanner around the
 * shared mScanCallback; without it, startScan ends with a "No scanner available" error once the
 * adapter checks pass. Each scan result flows through mScanCallback into addDeviceToDictionary,
 * updates that BleDevice, and is passed to every consumer in mScanResultCallbacks. startScan first
 * seeds the dictionary with connected and bonded devices, then reports the dictionary itself when
 * the scanner finishes.
 */
package si.ralnonex.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.ralnonex.util.ConsumerCallback;
import si.ralnonex.util.ResultCallback;

public class BleManager {
    public static final String TAG = "AdcBleManager";
    protected final Context mContext;
    /**
     * Filled lazily by getBluetoothManager; like mBluetoothAdapter, it stays null until first
     * requested.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Keyed by device address; a later BluetoothDevice object for the same address keeps the
     * existing entry.
     */
    protected final Map<String, BleDevice> mDeviceDictionary = new HashMap<>();
    /**
     * Consumers told about every scanned device; startContinuousScan adds one for the life of a
     * scan and removes it when the scan finishes.
     */
    protected final List<ConsumerCallback<BleDevice>> mScanResultCallbacks = new ArrayList<>();

    /**
     * Null until init succeeds.
     */
    protected BleScanner mScanner;
    private boolean mIsInitialized = false;

    protected final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "Scan result received");
            super.onScanResult(callbackType, result);
            // The device is stored or looked up before updateData, so the scan data lands on the
            // instance that the dictionary and earlier callers hold.
            BleDevice device = addDeviceToDictionary(result.getDevice(), false);
            device.updateData(result);

            // Every consumer receives the same BleDevice instance, in registration order.
            for(ConsumerCallback<BleDevice> callback : mScanResultCallbacks) {
                callback.invoke(device);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "Scan results received");
            super.onBatchScanResults(results);
            // Results are handled one by one in list order, so a device that appears twice in a
            // batch is updated and reported twice.
            for(ScanResult result : results) {
                BleDevice device = addDeviceToDictionary(result.getDevice(), false);
                device.updateData(result);

                for(ConsumerCallback<BleDevice> callback : mScanResultCallbacks) {
                    callback.invoke(device);
                }
            }
        }

        @Override
        public void onScanFailed(int error) {
            // Failure is only logged; nothing here invokes a finish callback.
            super.onScanFailed(error);
            Log.e(TAG, String.format("Scanning failed with error code: %d", error));
        }
    };

    public BleManager(Context context) {
        mContext = context;
    }

    /**
     * The system service is cached once found; a null result is not cached, so the next call asks
     * again.
     */
    protected BluetoothManager getBluetoothManager() {
        if(mBluetoothManager == null)
            mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return mBluetoothManager;
    }

    protected BluetoothAdapter getBluetoothAdapter() {
        if(mBluetoothAdapter == null)
            mBluetoothAdapter = getBluetoothManager().getAdapter();
        return mBluetoothAdapter;
    }

    /**
     * Repeated calls after a success return true without building a new scanner.
     */
    public boolean init() {
        if(mIsInitialized)
            return true;

        if(getBluetoothAdapter() == null) {
            Log.e(TAG, "Device does not support bluetooth (no bluetooth adapter returned)");
            return false;
        }

        // The scanner gets a method reference, so it obtains the adapter through this cache on
        // every use.
        mScanner = new BleScanner(mContext, this::getBluetoothAdapter, mScanCallback);
        Log.i(TAG, "BleManager initialized");
        mIsInitialized = true;
        return true;
    }

    /**
     * Returns null when there is no adapter, the adapter is disabled or no manager exists; returns
     * an empty set when the permission is missing; otherwise returns the LE and dual-mode devices,
     * each also registered in the dictionary.
     */
    public Set<BleDevice> getConnectedAndBondedDevices() {
        if(getBluetoothAdapter() == null) {
            Log.e(TAG, "Device does not support bluetooth (no bluetooth adapter returned)");
            return null;
        }

        if(!getBluetoothAdapter().isEnabled()) {
            Log.e(TAG, "Bluetooth is not enabled");
            return null;
        }

        if(getBluetoothManager() == null) {
            Log.e(TAG, "No bluetooth manager is available");
            return null;
        }

        boolean hasPermission;
        // On API 31 (S) and newer the BLUETOOTH_CONNECT permission is required; older versions
        // check BLUETOOTH.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            }
            else {
                Log.w(TAG, "BLUETOOTH_CONNECT permission is required to read connected devices");
                hasPermission = false;
            }
        }
        else {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            }
            else {
                Log.w(TAG, "BLUETOOTH permission is required to read connected devices");
                hasPermission = false;
            }
        }


        Set<BleDevice> result = new HashSet<>();
        // Without the connect permission, neither connected nor bonded devices can be listed.
        if(hasPermission) {
            // Only GATT-connected devices are listed here, and they are the only ones registered
            // with isAlreadyConnected true.
            for (BluetoothDevice device : getBluetoothManager().getConnectedDevices(BluetoothProfile.GATT)) {
                // Classic-only devices are skipped; only LE and dual-mode types are kept.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    result.add(addDeviceToDictionary(device, true));
                }
            }
            // A device both connected and bonded is re-added here with isAlreadyConnected false,
            // but the same address matches and the existing entry is returned.
            for(BluetoothDevice device : getBluetoothAdapter().getBondedDevices()) {
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    result.add(addDeviceToDictionary(device, false));
                }
            }
        }
        return result;
    }

    /**
     * The scanner's own result is ignored: on success resultCallback receives mDeviceDictionary
     * itself, the live map rather than a copy, so later scans keep changing it. Every failure path
     * here passes a null map.
     */
    public void startScan(long timeoutMillis, List<ScanFilter> scanFilters, ScanSettings scanSettings, ResultCallback<Map<String, BleDevice>> resultCallback)  {
        Log.d(TAG, "startScan request");
        if (getBluetoothAdapter() == null) {
            Log.e(TAG, "Device does not support bluetooth (no bluetooth adapter returned)");
            resultCallback.onFinished(new Exception("Device does not support bluetooth (no bluetooth adapter returned)"), null);
            return;
        }

        if (!getBluetoothAdapter().isEnabled()) {
            Log.e(TAG, "Bluetooth is not enabled");
            resultCallback.onFinished(new Exception("Bluetooth is not enabled"),null);
            return;
        }

        // The returned set is discarded; the call only seeds the dictionary, so when permission
        // allows, the reported map also holds connected and bonded devices and not just scanned
        // ones.
        getConnectedAndBondedDevices();
        if(mScanner != null)
            mScanner.startScan(timeoutMillis, scanFilters, scanSettings, (error, result) -> resultCallback.onFinished(error, mDeviceDictionary));
        else {
            resultCallback.onFinished(new Exception("No scanner available"), null);
        }
    }

    public void startContinuousScan(long timeoutMillis, List<ScanFilter> scanFilters, ScanSettings scanSettings, ConsumerCallback<BleDevice> resultCallback, ResultCallback<Void> finishedCallback)  {
        // The consumer is registered before the scan starts, so it sees the earliest results; with
        // a timeout of zero or less the scanner finishes at once, so the consumer is removed
        // straight away.
        mScanResultCallbacks.add(resultCallback);
        startScan(timeoutMillis, scanFilters, scanSettings, (error, result) -> {
            mScanResultCallbacks.remove(resultCallback);
            // finishedCallback always receives a null result, even when the scan succeeded.
            finishedCallback.onFinished(error, null);
        });
    }

    /**
     * Returns quietly when there is no adapter or Bluetooth is off; stopping through the scanner
     * also finishes any pending timed scan's callback.
     */
    public void stopScan() {
        Log.d(TAG, "stopScan request");

        if (getBluetoothAdapter() == null) {
            Log.e(TAG, "Device does not support bluetooth (no bluetooth adapter returned)");
            return;
        }

        if (!getBluetoothAdapter().isEnabled()) {
            Log.e(TAG, "Bluetooth is not enabled");
            return;
        }

        if(mScanner != null) {
            mScanner.stopScan();
        }
    }

    /**
     * Example: address A maps to a BleDevice built from d1. A call with d2 where d2.equals(d1)
     * returns that stored BleDevice and ignores isAlreadyConnected. Otherwise a new BleDevice
     * replaces the entry, and earlier holders keep an instance that is no longer in the
     * dictionary.
     */
    protected BleDevice addDeviceToDictionary(BluetoothDevice device, boolean isAlreadyConnected) {
        if(mDeviceDictionary.containsKey(device.getAddress())) {
            BleDevice existing = mDeviceDictionary.get(device.getAddress());
            if(existing.getBluetoothDevice().equals(device))
                return existing;
        }

        BleDevice adcBleDevice = new BleDevice(mContext, device, isAlreadyConnected);
        mDeviceDictionary.put(device.getAddress(), adcBleDevice);
        return adcBleDevice;
    }

    /**
     * Returns a new set, so changing it leaves the dictionary untouched, though its elements are
     * the same BleDevice objects.
     */
    public Set<BleDevice> getDiscoveredDevices() {
        Set<BleDevice> result = new HashSet<>();
        for(BleDevice device : mDeviceDictionary.values())
            result.add(device);
        return result;
    }
}

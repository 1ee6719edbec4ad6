/*
 * Offers BleManager through a CompletableFuture-based scan plus direct delegates. It either builds
 * its own BleManager from a Context or wraps a given one, so several wrappers can share one
 * manager's device dictionary. init must still be called before scanning.
 */
package si.ralnonex.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import si.ralnonex.util.ConsumerCallback;

public class BleManagerAsync {

    protected final BleManager mBleManager;

    public BleManagerAsync(Context context) {
        mBleManager = new BleManager(context);
    }

    public BleManagerAsync(BleManager bleManager) {
        mBleManager = bleManager;
    }

    public boolean init() {
        return mBleManager.init();
    }

    /**
     * Devices arrive meanwhile through resultCallback; the future completes with null when the
     * scan finishes by timeout or stopScan, and exceptionally if an error is reported.
     */
    public CompletableFuture<Void> startScanAsync(long timeoutMillis, List<ScanFilter> scanFilters, ScanSettings scanSettings, ConsumerCallback<BleDevice> resultCallback) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        mBleManager.startContinuousScan(timeoutMillis, scanFilters, scanSettings, resultCallback, (error, result) -> {
            if(error != null)
                future.completeExceptionally(error);
            else
                future.complete(null);
        });

        return future;
    }

    public Set<BleDevice> getConnectedAndBondedDevices() { return mBleManager.getConnectedAndBondedDevices(); }

    public void stopScan() {
        mBleManager.stopScan();
    }

    public Set<BleDevice> getDiscoveredDevices() {
        return mBleManager.getDiscoveredDevices();
    }


}

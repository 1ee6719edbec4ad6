/*
 * Wraps a BleDevice so that each of its callback-based operations returns a CompletableFuture
 * instead. Every async method creates a fresh future, hands BleDevice a callback of the form
 * (error, result), and returns the future at once. A non-null error completes the future
 * exceptionally; otherwise it completes with the result. The remaining getters delegate
 * synchronously to the same wrapped device, so both views share its state.
 */
package si.ralnonex.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class BleDeviceAsync {

    /**
     * The single wrapped device; every call goes to it, and it is never replaced after
     * construction.
     */
    protected final BleDevice mBleDevice;

    public BleDeviceAsync(BleDevice bleDevice) {
        mBleDevice = bleDevice;
    }

    /**
     * The future is returned before the callback runs, so callers must chain on it or wait for it;
     * non-async dependent stages run on whatever thread BleDevice uses for the callback.
     */
    public CompletableFuture<Void> connectAsync() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        mBleDevice.connect((error, result) -> {
            // The error is checked first, so a callback that carries both an error and a result
            // still fails the future.
            if(error != null) {
                future.completeExceptionally(error);
            }
            else {
                future.complete(result);
            }
        });
        return future;
    }

    /**
     * The force flag is passed to BleDevice unchanged; its effect is decided there.
     */
    public CompletableFuture<Void> disconnectAsync(boolean force) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        mBleDevice.disconnect(force, (error, result) -> {
            if(error != null) {
                future.completeExceptionally(error);
            }
            else {
                future.complete(result);
            }
        });
        return future;
    }

    public CompletableFuture<Integer> readRSSIAsync() {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        // The Integer passed to the readRSSI callback becomes the future's value as is.
        mBleDevice.readRSSI((error, result) -> {
            if(error != null) {
                future.completeExceptionally(error);
            }
            else {
                future.complete(result);
            }
        });
        return future;
    }

    public CompletableFuture<Integer> requestMTUAsync(int mtu) {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        // The requested mtu goes to BleDevice as given, and the future completes with whatever
        // Integer the callback reports.
        mBleDevice.requestMTU(mtu, (error, result) -> {
            if(error != null) {
                future.completeExceptionally(error);
            }
            else {
                future.complete(result);
            }
        });
        return future;
    }

    public CompletableFuture<List<BluetoothGattService>> discoverServicesAsync() {
        CompletableFuture<List<BluetoothGattService>> future = new CompletableFuture<>();
        // The list passed to the callback becomes the future's value directly, without a copy made
        // here.
        mBleDevice.discoverServices((error, result) -> {
            if(error != null) {
                future.completeExceptionally(error);
            }
            else {
                future.complete(result);
            }
        });
        return future;
    }

    public CompletableFuture<byte[]> readDescriptorAsync(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID) {
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        // The three UUIDs select the service, characteristic and descriptor, in that order; any
        // error BleDevice reports surfaces as exceptional completion.
        mBleDevice.readDescriptor(serviceUUID, characteristicUUID, descriptorUUID, (error, result) -> {
            if(error != null) {
                future.completeExceptionally(error);
            }
            else {
                future.complete(result);
            }
        });
        return future;
    }

    public CompletableFuture<byte[]> readCharacteristicAsync(UUID serviceUUID, UUID characteristicUUID) {
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        mBleDevice.readCharacteristic(serviceUUID, characteristicUUID, (error, result) -> {
           if(error != null) {
               future.completeExceptionally(error);
           }
           else {
               future.complete(result);
           }
        });
        return future;
    }

    public CompletableFuture<Void> writeCharacteristicAsync(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The data array is passed through without a copy, and the future's value is whatever Void
        // result the callback gives.
        mBleDevice.writeCharacteristic(serviceUUID, characteristicUUID, data, (error, result) -> {
            if(error != null) {
                future.completeExceptionally(error);
            }
            else {
                future.complete(result);
            }
        });
        return future;
    }

    /**
     * Unlike the async methods, these accessors return immediately with whatever BleDevice holds
     * at that moment, without waiting for pending operations.
     */
    public BluetoothGattService getService(UUID serviceUUID) {
        return mBleDevice.getService(serviceUUID);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        return mBleDevice.getCharacteristic(serviceUUID, characteristicUUID);
    }

    public String getAddress() {
        return mBleDevice.getAddress();
    }

    public String getName() {
        return mBleDevice.getName();
    }

    public String getControllerId() {
        return mBleDevice.getControllerId();
    }

    public boolean isConnected() {
        return mBleDevice.isConnected();
    }

    public boolean wasInitiallyConnected() {
        return mBleDevice.wasInitiallyConnected();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBleDevice.getBluetoothDevice();
    }

}

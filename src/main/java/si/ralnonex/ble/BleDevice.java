/*
 * Wraps one Bluetooth LE peripheral so callers can connect, disconnect, read RSSI, request an MTU,
 * discover services, and read or write characteristics and descriptors, each reporting through a
 * ResultCallback. Each GATT command goes through mCommandQueue. When a command runs, it checks the
 * GATT object and the connection, registers an internal callback that runs the queue's runnable
 * ahead of the caller's callback, and then starts the Android request. The class is itself the
 * BluetoothGattCallback, and each override posts to the main-thread handler, where it completes
 * and clears the matching pending list or map. A disconnect or failed connection fails every
 * pending callback, cleans the queue and closes the GATT object. The name comes from scan records
 * or the device, and getControllerId decodes it into an id.
 */
package si.ralnonex.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import si.ralnonex.util.ArrayUtils;
import si.ralnonex.util.ByteUtils;
import si.ralnonex.util.ResultCallback;
import si.ralnonex.util.RunnableConcurrentQueue;

/**
 * The class serves as its own GATT callback, so connectGatt receives this instance. Android
 * invokes the overrides on a Bluetooth binder thread, and each one hands its real work to
 * mMainHandler.
 */
public class BleDevice extends BluetoothGattCallback {
    private final String TAG = "AdcBleDevice";

    private final Context mContext;
    private final Handler mMainHandler;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds the last RSSI in dBm, set from scan results and from successful remote RSSI reads.
     */
    private int mRssi;
    /**
     * Starts empty. A scan record without a name can replace it with null, and getName then
     * returns that null whenever it cannot read the device's name.
     */
    private String mName = "";

    /**
     * Commands reach the queue as lambdas that receive a runnable. The bodies here run it
     * directly, or through the first callback they register, once their GATT operation is over.
     */
    private final RunnableConcurrentQueue mCommandQueue;

    /**
     * Set true only by a successful CONNECTED state change, and set false by disconnect or by any
     * failed or disconnected state. Every command body checks it before starting a request.
     */
    private boolean mIsConnected;
    private boolean mInitiallyConnected;

    /**
     * Pending completions, each completed and cleared on the main thread by the matching GATT
     * override, or failed with "Connection failed" when the link drops. Command bodies put a
     * queue-advancing callback ahead of the caller's callback in these collections.
     */
    private final List<ResultCallback<Void>> mConnectResultCallbacks = new ArrayList<>();
    private final List<ResultCallback<Integer>> mReadRemoteRSSIResultCallbacks = new ArrayList<>();
    private final List<ResultCallback<Integer>> mRequestMtuCallbacks = new ArrayList<>();
    private final List<ResultCallback<List<BluetoothGattService>>> mDiscoverServicesResultCallbacks = new ArrayList<>();
    /**
     * Keyed by descriptor UUID alone, so reads of equal descriptor UUIDs under different
     * characteristics share one list and one completion.
     */
    private final Map<UUID, List<ResultCallback<byte[]>>> mDescriptorReadCallbacksMap = new HashMap<>();
    /**
     * Keyed by characteristic UUID without the service UUID. The write map below follows the same
     * rule.
     */
    private final Map<UUID, List<ResultCallback<byte[]>>> mCharacteristicReadCallbacksMap = new HashMap<>();
    private final Map<UUID, List<ResultCallback<Void>>> mCharacteristicWriteCallbacks = new HashMap<>();

    /**
     * An instance starts disconnected with no GATT object, so connect must succeed before any
     * queued command can start a request.
     */
    public BleDevice(Context context, BluetoothDevice device) {
        mContext = context;
        // Every GATT callback posts here, so the fields and pending collections change only inside
        // main-looper tasks.
        mMainHandler = new Handler(mContext.getMainLooper());
        mBluetoothDevice = device;
        mCommandQueue = new RunnableConcurrentQueue(mMainHandler);
    }

    public BleDevice(Context context, BluetoothDevice device, boolean initiallyConnected) {
        this(context, device);
        // Only stored here and read back by wasInitiallyConnected.
        mInitiallyConnected = initiallyConnected;
    }

    public void updateData(ScanResult result) {
        mRssi = result.getRssi();
        // The device object is replaced with the one from the latest scan result.
        mBluetoothDevice = result.getDevice();

        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            Log.d(TAG, "Obtaining name from scan record");
            // getDeviceName can return null when the advertisement carries no name, and that null
            // overwrites any earlier name.
            mName = scanRecord.getDeviceName();
        } else {
            // Called for its side effect: on success, getName caches the device's name in mName.
            getName();
        }
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        Log.d(TAG, "Obtaining name from calling getName on device");
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S). Without it, the
        // cached name is returned instead of calling getName on the device, which would throw
        // SecurityException.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "fetchName missing BLUETOOTH_CONNECT permission");
            return mName;
        }
        String name = mBluetoothDevice.getName();
        // A null name leaves the cached value as it was instead of clearing it.
        if (name == null) {
            Log.e(TAG, "Encountered a problem while reading the device name");
            return mName;
        }

        mName = name;
        return name;
    }

    @SuppressLint("MissingPermission")
    public String getAddress() {
        return mBluetoothDevice.getAddress();
    }

    /**
     * Expects the name to be a four-character prefix followed by Base64. A decoded payload of 16
     * bytes or more is read as a UUID from its first 16 bytes, most significant long first.
     * Shorter payloads come back as hex. A name under four characters or one that is not Base64
     * gives null.
     */
    public String getControllerId() {
        String name = getName();
        // The name can still be null, because getName returns mName, and updateData may have
        // stored a null scan-record name there.
        if (name == null)
            return null;
        // Remove pre-advertised string
        byte[] bytes;
        try {
            // Example: for a 28-character name, the last 24 characters are decoded. Twenty-four
            // Base64 characters ending in two padding signs give exactly 16 bytes, which is the
            // UUID case.
            bytes = Base64.decode(name.substring(4), Base64.DEFAULT);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }

        // A UUID needs two 8-byte longs, so with fewer than 16 bytes getLong would throw
        // BufferUnderflowException.
        if (bytes.length < 16)
            return ByteUtils.bytesToHex(bytes);

        ByteBuffer bb = ByteBuffer.wrap(bytes);
        // ByteBuffer defaults to big-endian, so bytes 0 to 7 form the high long and bytes 8 to 15
        // the low long. Any bytes after the sixteenth are ignored.
        long high = bb.getLong();
        long low = bb.getLong();
        UUID uuid = new UUID(high, low);
        return uuid.toString();
    }

    public void updateRSSI(Integer rssi) {
        // The Integer is unboxed, so a null rssi throws NullPointerException.
        mRssi = rssi;
    }

    /**
     * When already connected, the callback completes at once with no error. Otherwise it stays
     * pending until onConnectionStateChange or disconnect resolves it. Several calls before the
     * first state change each open a new GATT object; the earlier one is closed.
     */
    @SuppressLint("MissingPermission")
    public void connect(ResultCallback<Void> resultCallback) {
        // mIsConnected is read here on the caller's thread, while only main-handler tasks write
        // it.
        if (mIsConnected) {
            Log.w(TAG, "Device is already connected");
            // Returns before the callback is stored, so this callback never enters
            // mConnectResultCallbacks.
            resultCallback.onFinished(null, null);
            return;
        }

        // Registered before the post so that a disconnect or state change that runs first can
        // still resolve it.
        mConnectResultCallbacks.add(resultCallback);
        mMainHandler.post(() -> {
            Log.d(TAG,"connect() Android API >= M");
            // Closes any earlier GATT object before the reference is replaced, so only the newest
            // one stays held here.
            if (mBluetoothGatt != null)
                mBluetoothGatt.close();
            // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces the
            // LE transport on dual-mode devices. The outcome arrives in onConnectionStateChange.
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
        });
    }

    /**
     * Fails any connect still pending, then disconnects. The GATT object is closed and dropped
     * only when forceClose is set, and requests still waiting then fail as on a dropped link;
     * otherwise it is kept for the disconnect state callback to close. resultCallback always
     * completes with success, even if disconnect threw.
     */
    @SuppressLint("MissingPermission")
    public void disconnect(boolean forceClose, ResultCallback<Void> resultCallback) {
        mMainHandler.post(() -> {
            Log.d(TAG, "Disconnecting");

            // Pending connects are failed first, so a later CONNECTED state change finds no
            // callbacks to complete.
            for (ResultCallback<Void> callback : mConnectResultCallbacks) {
                callback.onFinished(new Exception("Disconnect was called before connect callback"), null);
            }
            mConnectResultCallbacks.clear();

            // Cleared before the GATT calls, so any command that runs afterwards fails its
            // connection check even while Android's state change is still on its way.
            mIsConnected = false;
            if (mBluetoothGatt != null) {
                try {
                    // Without forceClose, the GATT object stays set. Its STATE_DISCONNECTED
                    // callback then fails the pending requests, cleans the queue, and closes and
                    // nulls it.
                    mBluetoothGatt.disconnect();
                    if (forceClose) {
                        Log.w(TAG, "Forcing disconnect");
                        mBluetoothGatt.close();
                        // No state change arrives after close, so waiting requests fail here as
                        // on a dropped link
                        onConnectionStateChange(mBluetoothGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                        // The synthetic state change only posts its work. That later task sets
                        // mBluetoothGatt back to this closed object, disconnects and closes it
                        // again, and then nulls it.
                        mBluetoothGatt = null;
                    }
                    Log.d(TAG, "Disconnect finished");
                } catch (Exception e) {
                    Log.e(TAG, "Disconnect failed", e);
                }
            } else {
                Log.d(TAG, "Already disconnected (BluetoothGATT is null)");
            }
            resultCallback.onFinished(null, null);
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Log.d(TAG, String.format("onConnectionStateChange for peripheral %s to state %d with status %d", mBluetoothDevice.getAddress(), newState, status));

        // The work moves to the main handler. Until it runs, mIsConnected and the pending
        // collections still show the old state.
        mMainHandler.post(() -> {
            // Adopts the GATT object from the callback. This is the one connectGatt returned or,
            // after a forced disconnect, the one just closed.
            mBluetoothGatt = gatt;

            // Any status other than GATT_SUCCESS closes the GATT object at once and, whatever
            // newState is, sends control into the failure branch below.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, String.format("status was %d", status));
                mBluetoothGatt.close();
            }

            // Example: CONNECTED with GATT_SUCCESS lands here. CONNECTED with any other status
            // falls to the branch below. CONNECTING or DISCONNECTING with GATT_SUCCESS matches
            // neither branch and changes nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                mIsConnected= true;
                Log.d(TAG, String.format("Device %s connected", mBluetoothDevice.getAddress()));
                for (ResultCallback<Void> callback : mConnectResultCallbacks) {
                    callback.onFinished(null, null);
                }
                mConnectResultCallbacks.clear();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                mIsConnected = false;
                for (ResultCallback<Void> callback : mConnectResultCallbacks) {
                    callback.onFinished(new Exception("Connection failed"), null);
                }
                mConnectResultCallbacks.clear();

                // Failing these lists also runs the queue-advancing callbacks that command bodies
                // registered ahead of each caller's callback.
                for (ResultCallback<Integer> callback : mReadRemoteRSSIResultCallbacks) {
                    callback.onFinished(new Exception("Connection failed"), null);
                }
                mReadRemoteRSSIResultCallbacks.clear();

                for (ResultCallback<Integer> callback : mRequestMtuCallbacks) {
                    callback.onFinished(new Exception("Connection failed"), null);
                }
                mRequestMtuCallbacks.clear();

                for (ResultCallback<List<BluetoothGattService>> callback : mDiscoverServicesResultCallbacks) {
                    callback.onFinished(new Exception("Connection failed"), null);
                }
                mDiscoverServicesResultCallbacks.clear();

                // Every list in each map is failed, whichever descriptor or characteristic it
                // belongs to, and then the map itself is emptied.
                for (List<ResultCallback<byte[]>> callbacks : mDescriptorReadCallbacksMap.values()) {
                    for (ResultCallback<byte[]> callback : callbacks) {
                        callback.onFinished(new Exception("Connection failed"), null);
                    }
                }
                mDescriptorReadCallbacksMap.clear();

                for (List<ResultCallback<byte[]>> callbacks : mCharacteristicReadCallbacksMap.values()) {
                    for (ResultCallback<byte[]> callback : callbacks) {
                        callback.onFinished(new Exception("Connection failed"), null);
                    }
                }
                mCharacteristicReadCallbacksMap.clear();

                for (List<ResultCallback<Void>> callbacks : mCharacteristicWriteCallbacks.values()) {
                    for (ResultCallback<Void> callback : callbacks) {
                        callback.onFinished(new Exception("Connection failed"), null);
                    }
                }
                mCharacteristicWriteCallbacks.clear();

                mCommandQueue.cleanQueue();

                // The GATT object is disconnected, closed and dropped, so later command bodies hit
                // the null check and call cleanQueue.
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        });
    }

    @SuppressLint("MissingPermission")
    public void readRSSI(ResultCallback<Integer> callback) {
        // When enqueue returns false, the command was not accepted, and the caller is failed
        // directly below.
        if (!mCommandQueue.enqueue(runnable -> {
            // With no GATT object, the caller fails and cleanQueue is called, and the queue's
            // runnable is not run.
            if (mBluetoothGatt == null) {
                Exception error = new Exception("BluetoothGATT is null");
                Log.e(TAG, "BluetoothGatt was null:", error);
                callback.onFinished(error, null);
                mCommandQueue.cleanQueue();
                return;
            }
            // With a GATT object but no connection, the runnable runs at once so the queue can go
            // on to its next command.
            if (!mIsConnected) {
                Exception error = new Exception("Device is not connected");
                Log.e(TAG, "Device was not connected:", error);
                callback.onFinished(error, null);
                runnable.run();
                return;
            }
            // The queue-advancing callback is added first, so onReadRemoteRssi runs the queue's
            // runnable before the caller hears the result.
            mReadRemoteRSSIResultCallbacks.add((error, value) -> runnable.run());
            mReadRemoteRSSIResultCallbacks.add(callback);
            // false means Android did not start the read. Both registered callbacks fail here, so
            // the runnable still runs once.
            if (!mBluetoothGatt.readRemoteRssi()) {
                Exception error = new Exception("Reading remote RSSI failed");
                Log.e(TAG, "Failed to read remote RSSI:", error);
                for (ResultCallback<Integer> callback2 : mReadRemoteRSSIResultCallbacks) {
                    callback2.onFinished(error, null);
                }
                mReadRemoteRSSIResultCallbacks.clear();
            } else {
                Log.d(TAG, "Read remote RSSI started");
            }
        })) {
            Log.e(TAG, "Failed to queue readRSSI command");
            callback.onFinished(new Exception("Failed to queue readRSSI command"), null);
        }
    }

    @SuppressLint("MissingPermission")
    public void requestMTU(int mtu, ResultCallback<Integer> callback) {
        // Follows the readRSSI pattern. A null GATT object fails the caller and cleans the queue,
        // and a missing connection fails the caller and runs the runnable. Otherwise both
        // callbacks are registered and the request is started.
        if (!mCommandQueue.enqueue(runnable -> {
            if (mBluetoothGatt == null) {
                Exception error = new Exception("BluetoothGATT is null");
                Log.e(TAG, "BluetoothGatt was null:", error);
                callback.onFinished(error, null);
                mCommandQueue.cleanQueue();
                return;
            }
            if (!mIsConnected) {
                Exception error = new Exception("Device is not connected");
                Log.e(TAG, "Device was not connected:", error);
                callback.onFinished(error, null);
                runnable.run();
                return;
            }
            mRequestMtuCallbacks.add((error, value) -> runnable.run());
            mRequestMtuCallbacks.add(callback);
            // The mtu is passed straight to Android. Callbacks later receive the value
            // onMtuChanged reports, which can differ from the value requested here.
            if (!mBluetoothGatt.requestMtu(mtu)) {
                Exception error = new Exception("Requesting MTU failed");
                Log.e(TAG, "Failed to request MTU:", error);
                for (ResultCallback<Integer> callback2 : mRequestMtuCallbacks) {
                    callback2.onFinished(error, null);
                }
                mRequestMtuCallbacks.clear();
            } else {
                Log.d(TAG, "Requesting MTU started");
            }
        })) {
            Log.e(TAG, "Failed to queue requestMTU command");
            callback.onFinished(new Exception("Failed to queue requestMTU command"), null);
        }
    }

    @SuppressLint("MissingPermission")
    public void discoverServices(ResultCallback<List<BluetoothGattService>> callback) {
        if (!mCommandQueue.enqueue(runnable -> {
            if (mBluetoothGatt == null) {
                Exception error = new Exception("BluetoothGATT is null");
                Log.e(TAG, "BluetoothGatt was null:", error);
                callback.onFinished(error, null);
                mCommandQueue.cleanQueue();
                return;
            }
            if (!mIsConnected) {
                Exception error = new Exception("Device is not connected");
                Log.e(TAG, "Device was not connected:", error);
                callback.onFinished(error, null);
                runnable.run();
                return;
            }
            // Completion comes from onServicesDiscovered, which hands gatt.getServices() to both
            // registered callbacks.
            mDiscoverServicesResultCallbacks.add((error, value) -> runnable.run());
            mDiscoverServicesResultCallbacks.add(callback);
            if (!mBluetoothGatt.discoverServices()) {
                Exception error = new Exception("Discovering services failed");
                Log.e(TAG, "Failed to discover services:", error);
                for (ResultCallback<List<BluetoothGattService>> callback2 : mDiscoverServicesResultCallbacks) {
                    callback2.onFinished(error, null);
                }
                mDiscoverServicesResultCallbacks.clear();
            } else {
                Log.d(TAG, "Discover services started");
            }
        })) {
            Log.e(TAG, "Failed to queue discover services command");
            callback.onFinished(new Exception("Failed to queue discover services command"), null);
        }
    }

    @SuppressLint("MissingPermission")
    public void readDescriptor(UUID serviceId, UUID charId, UUID descriptorId, ResultCallback<byte[]> callback) {
        if (!mCommandQueue.enqueue(runnable -> {
            if (mBluetoothGatt == null) {
                Exception error = new Exception("BluetoothGATT is null");
                Log.e(TAG, "BluetoothGatt was null:", error);
                callback.onFinished(error, null);
                mCommandQueue.cleanQueue();
                return;
            }
            if (!mIsConnected) {
                Exception error = new Exception("Device is not connected");
                Log.e(TAG, "Device was not connected:", error);
                callback.onFinished(error, null);
                runnable.run();
                return;
            }

            BluetoothGattDescriptor descriptor;
            try {
                // getService and getCharacteristic return null for unknown IDs, so the chained
                // calls throw NullPointerException, and the explicit throw covers a missing
                // descriptor. All three cases fail the caller and run the runnable.
                descriptor = mBluetoothGatt.getService(serviceId).getCharacteristic(charId).getDescriptor(descriptorId);
                if (descriptor == null)
                    throw new NullPointerException("descriptor was null (not found)");
            } catch (Exception e) {
                Log.e(TAG, "Failed to resolve descriptor:", e);
                callback.onFinished(e, null);
                runnable.run();
                return;
            }

            // The list for a descriptor UUID is created on first use and reused afterwards. The
            // read overrides empty it but leave it in the map.
            if (!mDescriptorReadCallbacksMap.containsKey(descriptorId)) {
                mDescriptorReadCallbacksMap.put(descriptorId, new ArrayList<>());
            }

            List<ResultCallback<byte[]>> callbacks = mDescriptorReadCallbacksMap.get(descriptorId);

            // This first callback logs which characteristic and descriptor finished, then runs the
            // queue's runnable.
            callbacks.add((error, value) -> {
                Log.d(TAG, "Finishing descriptor read " + descriptor.getCharacteristic().getUuid() + "-" + descriptor.getUuid());
                runnable.run();
            });
            callbacks.add(callback);

            Log.d(TAG,"calling readDescriptor");

            // On false, every callback in the list fails, including any registered earlier under
            // the same descriptor UUID, and the list is cleared.
            if (!mBluetoothGatt.readDescriptor(descriptor)) {
                Exception error = new Exception(String.format("Reading descriptor (service: %s, char: %s, descriptor: %s) failed", serviceId, charId, descriptorId));
                Log.e(TAG, "Failed to read descriptor:", error);
                for (ResultCallback<byte[]> callback2 : callbacks) {
                    callback2.onFinished(error, null);
                }
                callbacks.clear();
            } else {
                Log.d(TAG, "Read descriptor started");
            }
        })) {
            Log.e(TAG, "Failed to queue read descriptor");
            callback.onFinished(new Exception("Failed to queue read descriptor"), null);
        }
    }

    @SuppressLint("MissingPermission")
    public void readCharacteristic(UUID serviceId, UUID charId, ResultCallback<byte[]> callback) {
        if (!mCommandQueue.enqueue(runnable -> {
            if (mBluetoothGatt == null) {
                Exception error = new Exception("BluetoothGATT is null");
                Log.e(TAG, "BluetoothGatt was null:", error);
                callback.onFinished(error, null);
                mCommandQueue.cleanQueue();
                return;
            }
            if (!mIsConnected) {
                Exception error = new Exception("Device is not connected");
                Log.e(TAG, "Device was not connected:", error);
                callback.onFinished(error, null);
                runnable.run();
                return;
            }

            BluetoothGattCharacteristic characteristic;
            try {
                // Uses the same lookup rule as readDescriptor: a missing service or characteristic
                // fails the caller and runs the runnable.
                characteristic = mBluetoothGatt.getService(serviceId).getCharacteristic(charId);
                if (characteristic == null)
                    throw new NullPointerException("characteristic was null (not found)");
            } catch (Exception e) {
                Log.e(TAG, "Failed to resolve characteristic:", e);
                callback.onFinished(e, null);
                runnable.run();
                return;
            }

            // Lists are keyed by charId, which matches the characteristic.getUuid() lookup in
            // onCharacteristicRead.
            if (!mCharacteristicReadCallbacksMap.containsKey(charId)) {
                mCharacteristicReadCallbacksMap.put(charId, new ArrayList<>());
            }

            List<ResultCallback<byte[]>> callbacks = mCharacteristicReadCallbacksMap.get(charId);

            callbacks.add((error, value) -> runnable.run());
            callbacks.add(callback);

            Log.d(TAG,"calling readCharacteristic");

            // false means no read was started, so the callbacks fail here because no
            // onCharacteristicRead will arrive to complete them.
            if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                Exception error = new Exception(String.format("Reading characteristic (service: %s, characteristic: %s) failed", serviceId, charId));
                Log.e(TAG, "Failed to read characteristic:", error);
                for (ResultCallback<byte[]> callback2 : callbacks) {
                    callback2.onFinished(error, null);
                }
                callbacks.clear();
            } else {
                Log.d(TAG, "Read characteristic started");
            }
        })) {
            Log.e(TAG, "Failed to queue read characteristic");
            callback.onFinished(new Exception("Failed to queue read characteristic"), null);
        }
    }

    @SuppressLint("MissingPermission")
    public void writeCharacteristic(UUID serviceId, UUID charId, byte[] value, ResultCallback<Void> callback) {
        if (!mCommandQueue.enqueue(runnable -> {
            if (mBluetoothGatt == null) {
                Exception error = new Exception("BluetoothGATT is null");
                Log.e(TAG, "BluetoothGatt was null:", error);
                callback.onFinished(error, null);
                mCommandQueue.cleanQueue();
                return;
            }
            if (!mIsConnected) {
                Exception error = new Exception("Device is not connected");
                Log.e(TAG, "Device was not connected:", error);
                callback.onFinished(error, null);
                runnable.run();
                return;
            }

            BluetoothGattCharacteristic characteristic;
            try {
                characteristic = mBluetoothGatt.getService(serviceId).getCharacteristic(charId);
                if (characteristic == null)
                    throw new NullPointerException("characteristic was null (not found)");
            } catch (Exception e) {
                Log.e(TAG, "Failed to resolve characteristic:", e);
                callback.onFinished(e, null);
                runnable.run();
                return;
            }

            // WRITE_TYPE_DEFAULT is a write with response, so the peripheral's acknowledgement
            // drives onCharacteristicWrite, which completes these callbacks.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            if (!mCharacteristicWriteCallbacks.containsKey(charId)) {
                mCharacteristicWriteCallbacks.put(charId, new ArrayList<>());
            }

            List<ResultCallback<Void>> callbacks = mCharacteristicWriteCallbacks.get(charId);

            callbacks.add((error, result) -> runnable.run());
            callbacks.add(callback);

            // The bytes are stored on the characteristic object first, and writeCharacteristic
            // then sends that stored value.
            characteristic.setValue(ArrayUtils.createCopy(value));

            Log.d(TAG,"calling writeCharacteristic");

            // On false, the write never started. Both callbacks fail now, and the runnable runs
            // through the first of them.
            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                Exception error = new Exception(String.format("Writing to characteristic (service: %s, characteristic: %s) failed", serviceId, charId));
                Log.e(TAG, "Failed to write to characteristic:", error);
                for (ResultCallback<Void> callback2 : callbacks) {
                    callback2.onFinished(error, null);
                }
                callbacks.clear();
            } else {
                Log.d(TAG, "Writing to characteristic started");
            }
        })) {
            Log.e(TAG, "Failed to queue write characteristic");
            callback.onFinished(new Exception("Failed to queue write characteristic"), null);
        }
    }

    public BluetoothGattService getService(UUID serviceId) {
        // Requires mBluetoothGatt to be set. Android returns null for a service absent from the
        // last discovery, and getCharacteristic below would then throw NullPointerException.
        return mBluetoothGatt.getService(serviceId);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceId, UUID characteristicId) {
        return getService(serviceId).getCharacteristic(characteristicId);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.d(TAG,"onServicesDiscovered");

        // There is no emptiness check here: with no registered callbacks, the loops do nothing and
        // clear has no effect.
        mMainHandler.post(() -> {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (ResultCallback<List<BluetoothGattService>> callback : mDiscoverServicesResultCallbacks) {
                    // Each callback gets the service list from the GATT object passed in, not from
                    // mBluetoothGatt.
                    callback.onFinished(null, gatt.getServices());
                }
            } else {
                for (ResultCallback<List<BluetoothGattService>> callback : mDiscoverServicesResultCallbacks) {
                    callback.onFinished(new Exception("Error discovering services status=" + status), null);
                }
            }
            mDiscoverServicesResultCallbacks.clear();
        });
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Log.d(TAG, String.format("onMtuChanged(mtu: %d, status: %d)", mtu, status));

        // Checked on the binder thread to skip the post when no request is pending, so an MTU
        // change with nothing registered is dropped here.
        if (mRequestMtuCallbacks.isEmpty()) {
            Log.d(TAG, "No mtu callbacks registered, ignoring");
            return;
        }

        mMainHandler.post(() -> {
            // Checked again because a disconnect task can clear the list before this task runs.
            if (mRequestMtuCallbacks.isEmpty()) {
                Log.w(TAG, "Received onMtuChanged, despite no callbacks being registered");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (ResultCallback<Integer> callback : mRequestMtuCallbacks) {
                    // On success, each callback gets the mtu that Android reported, not the one
                    // requested.
                    callback.onFinished(null, mtu);
                }
            } else {
                for (ResultCallback<Integer> callback : mRequestMtuCallbacks) {
                    callback.onFinished(new Exception("Error requesting mtu status=" + status), null);
                }
            }
            mRequestMtuCallbacks.clear();
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        super.onCharacteristicRead(gatt, characteristic, value, status);
        Log.d(TAG, "onCharacteristicRead(gatt, characteristic, value, status)");

        mMainHandler.post(() -> {
            // Looked up by characteristic UUID alone, so one response completes every read pending
            // under that UUID.
            List<ResultCallback<byte[]>> callbacks = mCharacteristicReadCallbacksMap.get(characteristic.getUuid());

            if (callbacks == null || callbacks.isEmpty()) {
                Log.w(TAG, "Received onCharacteristicRead for " + characteristic.getUuid() + " but no callbacks are registered for this characteristic");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (ResultCallback<byte[]> callback : callbacks) {
                    callback.onFinished(null, value);
                }
            } else {
                for (ResultCallback<byte[]> callback : callbacks) {
                    callback.onFinished(new Exception("Error reading characteristic (service: " + characteristic.getService().getUuid() + ", characteristic: " + characteristic.getUuid() + ") status=" + status), null);
                }
            }

            // The list stays in the map, emptied, and is reused for the next read of this UUID.
            callbacks.clear();
        });
    }

    /**
     * Both read overloads feed the same map. If both run for one response, the first posted task
     * clears the list and the second only logs a warning.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.d(TAG, "onCharacteristicRead(gatt, characteristic, status)");

        // The value is fetched on the calling thread, before posting, so the posted task uses what
        // the characteristic held at callback time.
        byte[] value = ArrayUtils.createCopy(characteristic.getValue());

        mMainHandler.post(() -> {
            List<ResultCallback<byte[]>> callbacks = mCharacteristicReadCallbacksMap.get(characteristic.getUuid());

            if (callbacks == null || callbacks.isEmpty()) {
                Log.w(TAG, "Received onCharacteristicRead for " + characteristic.getUuid() + " but no callbacks are registered for this characteristic");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (ResultCallback<byte[]> callback : callbacks) {
                    callback.onFinished(null, value);
                }
            } else {
                for (ResultCallback<byte[]> callback : callbacks) {
                    callback.onFinished(new Exception("Error reading characteristic (service: " + characteristic.getService().getUuid() + ", characteristic: " + characteristic.getUuid() + ") status=" + status), null);
                }
            }

            callbacks.clear();
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.d(TAG, "onCharacteristicWrite(gatt, characteristic, status)");

        mMainHandler.post(() -> {
            // Looked up by UUID, as in the read handlers. The error text takes the service UUID
            // from characteristic.getService().
            List<ResultCallback<Void>> callbacks = mCharacteristicWriteCallbacks.get(characteristic.getUuid());

            if (callbacks == null || callbacks.isEmpty()) {
                Log.w(TAG, "Received onCharacteristicWrite for " + characteristic.getUuid() + " but no callbacks are registered for this characteristic");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (ResultCallback<Void> callback : callbacks) {
                    callback.onFinished(null, null);
                }
            } else {
                for (ResultCallback<Void> callback : callbacks) {
                    callback.onFinished(new Exception("Error writing characteristic (service: " + characteristic.getService().getUuid() + ", characteristic: " + characteristic.getUuid() + ") status=" + status), null);
                }
            }

            callbacks.clear();
        });
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        Log.d(TAG, "onReadRemoteRssi(gatt, rssi, status)");

        mMainHandler.post(() -> {
            if (mReadRemoteRSSIResultCallbacks.isEmpty()) {
                Log.w(TAG, "Received onReadRemoteRssi, despite no callbacks being registered");
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful read updates mRssi. A failed read leaves the last value in
                // place.
                updateRSSI(rssi);
                for (ResultCallback<Integer> callback : mReadRemoteRSSIResultCallbacks) {
                    callback.onFinished(null, rssi);
                }
            } else {
                for (ResultCallback<Integer> callback : mReadRemoteRSSIResultCallbacks) {
                    callback.onFinished(new Exception("Error reading RSSI status=" + status), null);
                }
            }
            mReadRemoteRSSIResultCallbacks.clear();
        });
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        super.onDescriptorRead(gatt, descriptor, status, value);
        Log.d(TAG, "onDescriptorRead(gatt, descriptor, status, value)");

        mMainHandler.post(() -> {
            // Keyed by descriptor UUID only, matching how readDescriptor registers its callbacks.
            List<ResultCallback<byte[]>> callbacks = mDescriptorReadCallbacksMap.get(descriptor.getUuid());

            if (callbacks == null || callbacks.isEmpty()) {
                Log.w(TAG, "Received onDescriptorRead for " + descriptor.getCharacteristic().getUuid() + "-" + descriptor.getUuid() + " but no callbacks are registered for this descriptor");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (ResultCallback<byte[]> callback : callbacks) {
                    callback.onFinished(null, value);
                }
            } else {
                for (ResultCallback<byte[]> callback : callbacks) {
                    callback.onFinished(new Exception("Error reading descriptor (service: " + descriptor.getCharacteristic().getService().getUuid() + ", char: " + descriptor.getCharacteristic().getUuid() + ", descriptor: " + descriptor.getUuid() + ") status=" + status), null);
                }
            }

            callbacks.clear();
        });
    }

    /**
     * Like the characteristic reads, both descriptor overloads complete the same list, and
     * whichever posted task finds callbacks first clears it.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        Log.d(TAG, "onDescriptorRead(gatt, descriptor, status)");

        // The value is taken before posting, as in the older characteristic overload.
        byte[] value = ArrayUtils.createCopy(descriptor.getValue());

        mMainHandler.post(() -> {
            List<ResultCallback<byte[]>> callbacks = mDescriptorReadCallbacksMap.get(descriptor.getUuid());

            if (callbacks == null || callbacks.isEmpty()) {
                Log.w(TAG, "Received onDescriptorRead for " + descriptor.getCharacteristic().getUuid() + "-" + descriptor.getUuid() + " but no callbacks are registered for this descriptor");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (ResultCallback<byte[]> callback : callbacks) {
                    callback.onFinished(null, value);
                }
            } else {
                for (ResultCallback<byte[]> callback : callbacks) {
                    callback.onFinished(new Exception("Error reading descriptor (service: " + descriptor.getCharacteristic().getService().getUuid() + ", char: " + descriptor.getCharacteristic().getUuid() + ", descriptor: " + descriptor.getUuid() + ") status=" + status), null);
                }
            }

            callbacks.clear();
        });
    }

    public boolean isConnected() {
        // Reflects main-handler updates, and turns false as soon as disconnect's posted task runs,
        // before Android reports the disconnect.
        return mIsConnected;
    }

    public boolean wasInitiallyConnected() {
        return mInitiallyConnected;
    }

    public BluetoothDevice getBluetoothDevice() {
        // This can differ from the constructor's device once updateData stores the one from a scan
        // result.
        return mBluetoothDevice;
    }
}

/*
 * Lets the tests stand up the platform, call React Native modules and play a door controller over
 * Bluetooth LE, all under Robolectric. boot grants the permissions and installs the key store
 * provider, module builds the package's modules, and call with Answer turns a module's callback or
 * promise into values a test can wait for. idleUntil is the shared wait: it turns the main looper
 * in 50 ms steps so platform callbacks run, and Answer, offMain and finalState build on it.
 * Controller adds a scan result for one controller and, once the phone connects, serves a command
 * characteristic while counting writes and failing as many as asked.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import keystore.standin.AndroidKeyStoreProvider;
import org.robolectric.RuntimeEnvironment;
import si.ralnonex.ble.Constants;

/**
 * What the platform, the React Native host and the door controller do in the tests.
 */
final class Host {
    /**
     * Controller advertises this service and serves it once connected.
     */
    static final UUID SERVICE_UUID = UUID.fromString("2a35fd84-3cde-4e38-8f37-6d866f05d0ac");
    /**
     * UUID of the command characteristic that accept places in the served service.
     */
    static final UUID COMMAND_UUID = UUID.fromString("0000aa01-0000-1000-8000-00805f9b34fb");

    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted as a user would, and the key store installed as Android does. */
    static void boot() {
        shadowOf(app()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        // Security.addProvider ignores a provider whose name is already installed, so the old one
        // is removed first and each boot installs a new instance.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** WorkManager runs its workers on this executor. */
    static void workManager(Executor executor) {
        // This has to run before WorkManager.getInstance; a test that passes an executor which
        // drops its commands keeps queued work from ever running.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(executor).build());
    }

    /** The modules as React Native gets them from the package. */
    @SuppressWarnings("unchecked")
    static <T extends NativeModule> T module(Class<T> type) {
        // The first module of the asked type is returned; a type with no module fails the test
        // with an AssertionError.
        for (NativeModule module : new NativeModulesPackage().createNativeModules(new ReactApplicationContext(app()))) {
            if (type.isInstance(module)) return (T) module;
        }
        throw new AssertionError("No module " + type);
    }

    /** Calls a module method as JS does, with a callback or a promise. */
    static Answer call(Consumer<Answer> method) {
        Answer answer = new Answer();
        // The method answers through the Answer it is given; nothing waits here, because error()
        // and value() do the waiting.
        method.accept(answer);
        return answer;
    }

    /** Plays the JS side of a callback or a promise. */
    static final class Answer implements Callback, Promise {
        /**
         * Null until the first answer, and a later answer replaces it; volatile because under
         * offMain the module answers on another thread while the test thread polls.
         */
        volatile Object[] args;

        @Override
        public void invoke(Object... args) {
            this.args = args;
        }

        @Override
        public void resolve(Object value) {
            // A resolved promise is stored as a callback would pass it, the error slot first and
            // the value second.
            args = new Object[] { null, value };
        }

        @Override
        public void reject(Throwable throwable) {
            // A rejection puts the throwable in the slot error() reads, so a test sees a non-null
            // error.
            args = new Object[] { throwable, null };
        }

        Answer await() {
            // Turns the main looper until invoke, resolve or reject has run.
            idleUntil(() -> args != null);
            return this;
        }

        Object error() {
            // The first argument is read as the error, and null means the call succeeded.
            return await().args[0];
        }

        Object value() {
            // A callback invoked with one argument carries no value, so null is returned instead
            // of reading past the array.
            return await().args.length > 1 ? args[1] : null;
        }
    }

    /** Runs the main looper until the condition holds, as the platform would meanwhile. */
    static void idleUntil(BooleanSupplier condition) {
        // The condition is checked before each step, so a condition that already holds costs no
        // idling.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // The 6000th check fails the test with "timed out", after 6000 steps: about 300 s of
            // looper time and 30 s of real sleep.
            assertTrue("timed out", i < 6000);
            // Advancing the looper clock also fires delayed messages, such as timeouts posted by
            // the code under test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives other threads, such as one started by offMain, time to
                // progress between steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs blocking work on its own thread while the main looper goes on. */
    static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        // The work runs on its own thread because callbacks it may wait for arrive through the
        // main looper, which this thread keeps turning.
        new Thread(task).start();
        idleUntil(task::isDone);
        // get rethrows a failure in the work wrapped in an ExecutionException.
        return task.get();
    }

    /**
     * Waits until the first WorkInfo tagged with the worker's class name is finished; WorkManager
     * tags each request with its worker class name.
     */
    static WorkInfo.State finalState(Class<?> worker) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app());
        idleUntil(() -> {
            try {
                List<WorkInfo> infos = workManager.getWorkInfosByTag(worker.getName()).get();
                // An empty list means nothing is queued yet, so the wait goes on.
                return !infos.isEmpty() && infos.get(0).getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return workManager.getWorkInfosByTag(worker.getName()).get().get(0).getState();
    }

    /**
     * The worker's current WorkInfos, read at once without waiting.
     */
    static List<WorkInfo> work(Class<?> worker) throws Exception {
        return WorkManager.getInstance(app()).getWorkInfosByTag(worker.getName()).get();
    }

    /**
     * Builds a map that passes the module's checks: placeId is "place-" plus the id, radius 150 is
     * above the 100 m minimum, requiredRssi -70 lies within -127 to 127, and controllerIds holds
     * the ids given, which may be none.
     */
    static WritableNativeMap geofence(String id, String... controllerIds) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("geofenceId", id);
        map.putString("placeId", "place-" + id);
        WritableNativeArray controllers = new WritableNativeArray();
        for (String controllerId : controllerIds) controllers.pushString(controllerId);
        map.putArray("controllerIds", controllers);
        map.putDouble("latitude", 46.05);
        map.putDouble("longitude", 14.5);
        map.putDouble("radius", 150);
        map.putDouble("requiredRssi", -70);
        map.putDouble("unlockDelaySeconds", 0);
        return map;
    }

    /** Splits "message.signature" at the last dot and checks the ECDSA signature. */
    static String verifiedMessage(String signed, String base64PublicKey) throws Exception {
        // The last dot is used because the message itself contains dots; a string with no dot
        // gives -1, and substring then throws.
        int dot = signed.lastIndexOf('.');
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signed.substring(0, dot).getBytes(StandardCharsets.UTF_8));
        assertTrue("signature does not verify: " + signed,
                verifier.verify(Base64.decode(signed.substring(dot + 1), Base64.NO_WRAP)));
        // Returns the message without the dot or the signature.
        return signed.substring(0, dot);
    }

    static byte[] bytes(UUID uuid) {
        // Most significant half first, so the 16 bytes are in the order the UUID reads.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /**
     * A door controller: it advertises the smart door service under "ADC_" + Base64 of its id and,
     * once connected, offers a command characteristic named "auto-unlock" by its 0x2901 descriptor.
     */
    static final class Controller {
        final UUID id;
        final BluetoothDevice device;
        volatile BluetoothGatt gatt;
        volatile int failingWrites;
        volatile int writes;

        Controller(UUID id, String address) {
            this.id = id;
            BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
            // The adapter is enabled so the code under test can scan and connect.
            shadowOf(adapter).setEnabled(true);
            device = adapter.getRemoteDevice(address);
            // accept runs when the phone connects to this device.
            shadowOf(device).setGattConnectionInterceptor(this::accept);

            // "ADC_" plus Base64 of 16 bytes (24 characters with padding) gives a 28-byte name.
            byte[] name = ("ADC_" + Base64.encodeToString(bytes(id), Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8);
            // The name structure needs two header bytes plus the name, and the service structure
            // needs 18: a length byte, a type byte and 16 UUID bytes.
            ByteBuffer advertisement = ByteBuffer.allocate(2 + name.length + 18);
            // The length counts the type byte plus the name, 29 here; type 0x09 is the complete
            // local name.
            advertisement.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
            // Length 17 covers the type byte and 16 UUID bytes; type 0x07 is a complete list of
            // 128-bit service UUIDs.
            advertisement.put((byte) 17).put((byte) 0x07);
            byte[] service = bytes(SERVICE_UUID);
            for (int i = 15; i >= 0; i--) advertisement.put(service[i]); // little-endian on air
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -40, 0));
        }

        /**
         * The order matters: the service is added before the phone can discover it, and the
         * phone's callback is wrapped before the connected state is reported, so every later event
         * passes through the wrapper.
         */
        private void accept(BluetoothGatt gatt) {
            this.gatt = gatt;
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattDescriptor name = new BluetoothGattDescriptor(Constants.NAME_DESCRIPTOR.getUuid(), BluetoothGattDescriptor.PERMISSION_READ);
            name.setValue("auto-unlock".getBytes(StandardCharsets.UTF_8));
            command.addDescriptor(name);
            service.addCharacteristic(command);
            shadowOf(gatt).addDiscoverableService(service);
            // Answers remote RSSI reads with -40, the same value as the scan result.
            shadowOf(gatt).setRssi(-40);

            // The callback the phone supplied when it connected; the wrapper forwards to it.
            BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
            // Only the listed events are forwarded; any other falls to BluetoothGattCallback's
            // empty methods.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    phone.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                    phone.onReadRemoteRssi(g, rssi, status);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    phone.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
                    phone.onDescriptorRead(g, d, status, value);
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    phone.onMtuChanged(g, mtu, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // Counts every write, failed ones included.
                    writes++;
                    // Post-decrement: with failingWrites at 1, the first write reports
                    // GATT_FAILURE and later ones pass their own status, while the counter drops
                    // below zero and no longer matters.
                    phone.onCharacteristicWrite(g, c, failingWrites-- > 0 ? BluetoothGatt.GATT_FAILURE : status);
                }
            });
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }

        /** The signed command written last, as text. */
        String written() {
            // Null when no write has reached this connection.
            byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }
    }
}

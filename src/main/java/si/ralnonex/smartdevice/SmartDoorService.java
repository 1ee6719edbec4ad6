/*
 * Drives one BLE door unlock as a state machine. It scans for a device named with the ADC_ prefix
 * whose controller id is on the settings list, connects, and polls RSSI until the signal is strong
 * enough. It then waits out the configured delay, discovers services, maps named characteristics,
 * requests a 256-byte MTU, writes a signed command, and disconnects if this run opened the link.
 * unlockDoor runs the whole loop on the caller's thread, blocking on each async BLE call, while
 * abortUnlock may be called from another thread to set a volatile flag that changeState reads at
 * the next transition. A one-permit semaphore allows only one unlockDoor run per instance at a
 * time.
 */
package si.ralnonex.smartdevice;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import si.ralnonex.ble.BleDeviceAsync;
import si.ralnonex.ble.BleManager;
import si.ralnonex.ble.BleManagerAsync;
import si.ralnonex.ble.Constants;
import si.ralnonex.signing.SigningService;
import si.ralnonex.util.ByteUtils;
import si.ralnonex.util.ConsumerCallback;

public class SmartDoorService {
    private static final String TAG = "smart-door-service";

    /**
     * Async wrapper around the manager given to the constructor; every scan, init and stop call
     * goes through it.
     */
    private final BleManagerAsync mBleManager;
    /**
     * A single permit, so a second unlockDoor call while one is running fails at once instead of
     * waiting.
     */
    private final Semaphore mWorkSemaphore;
    private ConsumerCallback<State> mOnStateChangeCallback;
    /**
     * Replaced with a fresh reference at the start of each run, so a target from an earlier run
     * never carries over. It is set by the scan callback and cleared by a stage that gives up.
     */
    private AtomicReference<BleDeviceAsync> mTargetDevice;

    /**
     * Volatile because abortUnlock reads it from a thread other than the one running the loop.
     */
    private volatile State mState;
    private volatile boolean mIsAborted = false;

    /**
     * The normal path runs Scanning, Connecting, WaitingToGetInRange, WaitingOutDelay,
     * DiscoveringServices, BuildingPathMap, RequestingMtu, UnlockingDoor, then Disconnecting or
     * Finished. The loop in unlockDoor stops only at Finished or Aborted.
     */
    public enum State {
        Initializing,
        Scanning,
        Connecting,
        RequestingMtu,
        WaitingToGetInRange,
        WaitingOutDelay,
        DiscoveringServices,
        BuildingPathMap,
        UnlockingDoor,
        Disconnecting,
        Finished,
        Aborted,
    }

    public SmartDoorService(BleManager bleManager) {
        mBleManager = new BleManagerAsync(bleManager);
        mWorkSemaphore = new Semaphore(1);
    }

    /**
     * This will stop the unlock process and attempt to gracefully
     * disconnect from the target device
     */
    public void abortUnlock() {
        Log.d(TAG, String.format("Aborting unlock in state %s", mState));

        mIsAborted = true;

        // Only a running scan is stopped directly. Every other stage sees the flag the next time
        // it calls changeState, which is why failing stages call changeState with their own state
        // before retrying.
        if (mState == State.Scanning) {
            mBleManager.stopScan();
        }
    }

    /**
     * All transitions in unlockDoor go through here, which lets an abort redirect the flow from
     * whatever stage is running.
     */
    public void changeState(State newState) {
        if (mIsAborted) {
            // Once aborted, the requested state is ignored and replaced based on the current one.
            // Stages that may hold a link go to Disconnecting so it gets closed, Scanning,
            // Disconnecting and Aborted end in Aborted, and Finished stays Finished. From
            // Initializing the request passes through unchanged.
            switch (mState) {
                case Initializing:
                    // Do nothing in this case
                    break;
                case Scanning:
                    Log.d(TAG, "Stopping scan");
                    Log.d(TAG, "Forcing aborted state");
                    newState = State.Aborted;                       // Set new state to aborted
                    break;
                case Connecting:
                case RequestingMtu:
                case WaitingToGetInRange:                           // Fallthrough
                case WaitingOutDelay:                               // Fallthrough
                case DiscoveringServices:                           // Fallthrough
                case BuildingPathMap:                               // Fallthrough
                case UnlockingDoor:
                    Log.d(TAG, "Forcing aborted state");
                    newState = State.Disconnecting;                 // Set new state to disconnecting
                    break;
                case Finished:
                    Log.d(TAG, "Forcing aborted state");
                    newState = State.Finished;                      // Set new state to finished
                    break;
                case Disconnecting:
                case Aborted:
                    Log.d(TAG, "Forcing aborted state");
                    newState = State.Aborted;                       // Set new state to aborted
                    break;
            }
        }

        Log.d(TAG, String.format("Changing state from %s to %s", mState, newState));

        // Re-entering the current state fires no callback, so a retry that calls changeState with
        // its own state is silent unless an abort redirects it.
        if (mState != newState) {
            mState = newState;
            mOnStateChangeCallback.invoke(newState);
        }
    }

    public void unlockDoor(DoorUnlockRequestSettings options,
                           ConsumerCallback<State> onStateChange) throws Exception {
        // Fails without waiting. The throw happens before the try, so a rejected call never
        // releases a permit it did not take.
        if (!mWorkSemaphore.tryAcquire()) {
            Log.e(TAG, "Already unlocking a door");
            throw new Exception("Already unlocking a door");
        }

        // Per-run state is reset only after the permit is held, so a rejected second call cannot
        // disturb the run in progress.
        mOnStateChangeCallback = onStateChange;
        mTargetDevice = new AtomicReference<>();
        mState = State.Initializing;
        mIsAborted = false;
        try {
            if (!mBleManager.init())
            {
                Log.e(TAG, "Ble manager failed to initialize");
                throw new Exception("Ble manager failed to initialize");
            }

            List<ScanFilter> filters = new ArrayList<>();
            // The service UUID filter is applied by the scanner itself; name and controller id are
            // checked afterwards in the scan callback.
            filters.add(new ScanFilter.Builder().setServiceUuid(options.getServiceUuid()).build());

            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

            CompletableFuture<Void> scanFuture;

            AtomicReference<BluetoothGattService> targetService = new AtomicReference<>();
            Map<String, UUID> characteristicsMap = new HashMap<>();

            // Retry budget shared by all stages. Each successful stage resets it to the configured
            // count and each failure takes one off. With a count of 3, the third consecutive
            // failure in one stage gives up, and a count of 0 or less gives up on the first
            // failure.
            int attemptsLeft = options.getRetryCount();

            changeState(State.Scanning);
            // Besides reaching Finished or Aborted, the loop is left only by an exception escaping
            // a stage, such as the scan's no-device exception. The permit is then still released
            // by the finally block.
            while(mState != State.Finished && mState != State.Aborted) {
                switch (mState) {
                    case Initializing:
                        // nothing to be done here
                        break;
                    case Disconnecting:
                        // A stage that gave up has already dropped its target
                        if (mTargetDevice.get() != null)
                            mTargetDevice.get().disconnectAsync(true).join();
                        // If the run was aborted, changeState turns this request into Aborted;
                        // either way the loop ends.
                        changeState(State.Finished);
                        break;
                    case UnlockingDoor:
                        try {
                            UUID characteristicUuid;

                            // The characteristic is chosen in order of precedence: a configured
                            // name looked up in the path map, then an explicit UUID, then the map
                            // entry named command-endpoint. A name missing from the map yields
                            // null here.
                            if(options.getCharacteristicName() != null) {
                                characteristicUuid = characteristicsMap.get(options.getCharacteristicName());
                            } else if(options.getCharacteristicUuid() != null) {
                                characteristicUuid = options.getCharacteristicUuid().getUuid();
                            } else {
                                characteristicUuid = characteristicsMap.get("command-endpoint");
                            }

                            SigningService signingService = SigningService.getInstance();

                            long timestamp = System.currentTimeMillis();
                            // Four dot-separated fields: with an unlock duration of 5000, user
                            // device id dev1 and controller id c7, this gives 5000.<current
                            // ms>.dev1.c7. The timestamp makes each command different.
                            String commandString = options.getUnlockDurationMs() + "." + timestamp + "." + options.getUserDeviceId() + "." + mTargetDevice.get().getControllerId();
                            byte[] command = commandString.getBytes("UTF-8");

                            // The bytes returned by signMessage for this user id replace the plain
                            // command and are what gets written.
                            command = signingService.signMessage(options.getUserId(), command);

                            Log.d(TAG, String.format("Sending command: %s", ByteUtils.bytesToHex(command)));
                            mTargetDevice.get().writeCharacteristicAsync(
                                    targetService.get().getUuid(),
                                    characteristicUuid, command).join();

                            Log.d(TAG, "Command sent");

                            // A link that existed before this run is left open for its other user;
                            // only a link this run opened is closed.
                            if (mTargetDevice.get().wasInitiallyConnected()) {
                                Log.d(TAG, "Not disconnecting device since it was already connected, before we used it");
                                changeState(State.Finished);
                            } else {
                                Log.d(TAG, "Disconnecting device");
                                changeState(State.Disconnecting);
                            }

                            break;
                        } catch (Exception ex) {
                            Log.e(TAG, "Unlocking door failed, retrying", ex);
                            changeState(State.UnlockingDoor);

                            // On giving up, the device is disconnected unless it was already
                            // connected, the target is cleared and the run scans again from
                            // scratch.
                            attemptsLeft--;
                            if (attemptsLeft <= 0) {
                                Log.e(TAG, "Giving up on unlocking door");

                                if (mTargetDevice.get().wasInitiallyConnected()) {
                                    Log.d(TAG, "Not disconnecting device since it was already connected, before we used it");
                                } else {
                                    Log.d(TAG, "Disconnecting device");
                                    mTargetDevice.get().disconnectAsync(true).join();
                                }

                                mTargetDevice.set(null);
                                changeState(State.Scanning);
                            }
                        }
                        break;
                    case BuildingPathMap:
                        // Paths of a device from an earlier attempt must not carry over
                        characteristicsMap.clear();
                        // Every descriptor read is started before any is joined, so the reads are
                        // in flight together. Only characteristics carrying the name descriptor
                        // are read.
                        List<CompletableFuture<byte[]>> nameFutures = new ArrayList<>();
                        for(BluetoothGattCharacteristic characteristic : targetService.get().getCharacteristics()) {
                            if(characteristic.getDescriptor(Constants.NAME_DESCRIPTOR.getUuid()) == null) {
                                continue;
                            }

                            nameFutures.add(mTargetDevice.get().readDescriptorAsync(
                                    targetService.get().getUuid(),
                                    characteristic.getUuid(),
                                    Constants.NAME_DESCRIPTOR.getUuid()
                            ).thenApply(nameBytes -> {
                                Log.d(TAG, String.format("Read characteristic %s descriptor with value: \"%s\"",
                                        characteristic.getUuid(), ByteUtils.bytesToHex(nameBytes)));
                                // The descriptor bytes, decoded as UTF-8, become the path name. If
                                // two characteristics carry the same name, the entry from the read
                                // that completes last wins.
                                characteristicsMap.put(new String(nameBytes, StandardCharsets.UTF_8), characteristic.getUuid());
                                return nameBytes;
                            }));
                        }

                        try {
                            // Joining each future waits for all the map entries to be stored; the
                            // first failed read throws here and counts as one failed attempt.
                            for(CompletableFuture<byte[]> future : nameFutures) {
                                future.join();
                            }

                            Log.d(TAG, "Created path map:");
                            characteristicsMap.forEach((name, characteristic) -> Log.d(TAG, String.format("Path \"%s\" points to characteristic \"%s\"", name, characteristic)));
                            // Path map is built before the MTU request, so UnlockingDoor can
                            // resolve names from it right after the MTU succeeds.
                            changeState(State.RequestingMtu);
                            attemptsLeft = options.getRetryCount();
                        } catch (Exception ex) {
                            Log.e(TAG, "Building path map failed", ex);
                            changeState(State.BuildingPathMap);

                            attemptsLeft--;
                            if (attemptsLeft <= 0) {
                                Log.e(TAG, "Giving up on building path map");

                                if (mTargetDevice.get().wasInitiallyConnected()) {
                                    Log.d(TAG, "Not disconnecting device since it was already connected, before we used it");
                                } else {
                                    Log.d(TAG, "Disconnecting device");
                                    mTargetDevice.get().disconnectAsync(true).join();
                                }

                                mTargetDevice.set(null);
                                changeState(State.Scanning);
                            }
                        }
                        break;
                    case DiscoveringServices:
                        Log.d(TAG, "Discovering services");
                        try {
                            mTargetDevice.get().discoverServicesAsync().join();
                            // The service UUID comes from the settings field directly. A device
                            // that lacks this service is not retried but dropped at once.
                            targetService.set(mTargetDevice.get().getService(options.serviceUuid.getUuid()));

                            if (targetService.get() == null) {
                                Log.e(TAG, String.format("Device %s (name: \"%s\") did not contain the smart door GATT service",
                                        mTargetDevice.get().getAddress(), mTargetDevice.get().getName()));

                                if (mTargetDevice.get().wasInitiallyConnected()) {
                                    Log.d(TAG, "Not disconnecting device since it was already connected, before we used it");
                                } else {
                                    Log.d(TAG, "Disconnecting device");
                                    // This path passes false to disconnectAsync, unlike the
                                    // give-up paths.
                                    mTargetDevice.get().disconnectAsync(false).join();
                                }

                                mTargetDevice.set(null);
                                changeState(State.Scanning);
                                // The budget is reset because this is a switch to a new device,
                                // not a failed attempt.
                                attemptsLeft = options.getRetryCount();
                                break;
                            }

                            changeState(State.BuildingPathMap);
                            attemptsLeft = options.getRetryCount();
                        } catch (Exception ex) {
                            Log.e(TAG, "Discovering services failed", ex);
                            changeState(State.DiscoveringServices);
                            attemptsLeft--;
                            if (attemptsLeft <= 0) {
                                Log.e(TAG, "Giving up on discovering services");

                                if (mTargetDevice.get().wasInitiallyConnected()) {
                                    Log.d(TAG, "Not disconnecting device since it was already connected, before we used it");
                                } else {
                                    Log.d(TAG, "Disconnecting device");
                                    mTargetDevice.get().disconnectAsync(true).join();
                                }

                                mTargetDevice.set(null);
                                changeState(State.Scanning);
                            }
                        }
                        break;
                    case WaitingOutDelay:
                        Log.d(TAG, "Waiting out delay");
                        try {
                            Log.d(TAG, String.format("Delaying for %dms", options.getMinDoorUnlockDelayMs()));
                            // The default delay of 0 moves on at once. A negative delay makes
                            // Thread.sleep throw, which the catch below treats as skipping the
                            // delay.
                            Thread.sleep(options.getMinDoorUnlockDelayMs());

                            changeState(State.DiscoveringServices);
                        } catch (Exception ex) {
                            Log.e(TAG, "Skipping delay due to exception:", ex);
                            changeState(State.DiscoveringServices);
                        }
                        break;
                    case WaitingToGetInRange:
                        Log.d(TAG, "calling readRSSI");
                        try {
                            // TODO: timeout here?
                            CompletableFuture<Integer> rssiFuture = mTargetDevice.get().readRSSIAsync();
                            // get, unlike join, throws the checked ExecutionException, which is
                            // the only failure this stage counts against the budget.
                            int rssi = rssiFuture.get();

                            Log.d(TAG, String.format("Rssi is %s", rssi));
                            // No state change on its own; it gives a pending abort a chance to
                            // redirect the flow on every poll.
                            changeState(State.WaitingToGetInRange);

                            // Strictly greater: with -50 as threshold, -49 passes and -50 keeps
                            // polling.
                            if (rssi > options.getMinRequiredRSSI()) {
                                Log.d(TAG, "RSSI is sufficient, continuing");
                                changeState(State.WaitingOutDelay);
                                attemptsLeft = options.getRetryCount();
                            } else {
                                // A weak signal is not a failure and uses no attempts, so this
                                // stage keeps polling every 500 ms until the device comes in range
                                // or an abort redirects the flow.
                                Thread.sleep(500);      // poll sleep
                            }
                        } catch (ExecutionException ex) {
                            // A failed read costs one attempt; on the last one the device is
                            // dropped and the run scans again.
                            changeState(State.WaitingToGetInRange);

                            attemptsLeft--;
                            if (attemptsLeft <= 0) {
                                Log.e(TAG, "Giving up on reading RSSI");

                                if (mTargetDevice.get().wasInitiallyConnected()) {
                                    Log.d(TAG, "Not disconnecting device since it was already connected, before we used it");
                                } else {
                                    Log.d(TAG, "Disconnecting device");
                                    mTargetDevice.get().disconnectAsync(true).join();
                                }

                                mTargetDevice.set(null);
                                changeState(State.Scanning);
                            } else {
                                Log.e(TAG, "Error during execution of readRSSIAsync:", ex);
                            }
                        } catch (InterruptedException ex) {
                            // An interrupt neither costs an attempt nor changes state; the loop
                            // reads RSSI again on the next pass.
                            Log.e(TAG, "RSSI getting interrupted:", ex);
                        }
                        break;
                    case RequestingMtu:
                        Log.d(TAG, "Requesting mtu");
                        try {
                            // TODO: maybe add a timeout here?
                            CompletableFuture<Integer> mtuFuture = mTargetDevice.get().requestMTUAsync(256);
                            // Only an MTU of exactly 256 counts as success, so a device that
                            // grants 185 fails the attempt like an exception would.
                            int mtu = mtuFuture.join();

                            if (mtu != 256) {
                                throw new Exception("mtu did not change to 256");
                            }

                            changeState(State.UnlockingDoor);
                            attemptsLeft = options.getRetryCount();
                        } catch (Exception ex) {
                            Log.e(TAG, "Failed to request mtu, retrying:", ex);
                            changeState(State.RequestingMtu);

                            attemptsLeft--;
                            // Running out of attempts here ends the run, disconnecting a link that
                            // this run opened.
                            if (attemptsLeft <= 0) {
                                Log.e(TAG, "Giving up on requesting MTU");
                                changeState(mTargetDevice.get().wasInitiallyConnected() ? State.Finished : State.Disconnecting);
                            }
                        }
                        break;
                    case Connecting:
                        Log.d(TAG, "calling connect");
                        try {
                            // TODO: maybe add a timeout here?
                            CompletableFuture<Void> connectFuture = mTargetDevice.get().connectAsync();
                            // join wraps a failed connect in an unchecked exception, which the
                            // catch below counts as one failed attempt.
                            connectFuture.join();

                            changeState(State.WaitingToGetInRange);
                            attemptsLeft = options.getRetryCount();
                        } catch (Exception ex) {
                            Log.e(TAG, "Failed to connect, retrying:", ex);
                            changeState(State.Connecting);

                            attemptsLeft--;
                            if (attemptsLeft <= 0) {
                                Log.e(TAG, "Giving up on connecting");
                                // Running out of connect attempts ends the run here, without
                                // scanning for another device.
                                changeState(State.Finished);
                            }
                        }
                        break;
                    case Scanning:
                        // TODO: await the full scan at all times? We can keep useless
                        //  devices for longer this way
                        scanFuture = mBleManager.startScanAsync(options.getScanDurationMs(), filters, settingsBuilder.build(), device -> {
                            // Devices whose name is missing or lacks the ADC_ prefix are only
                            // logged and skipped.
                            if (device != null && device.getName() != null && device.getName().startsWith("ADC_")) {
                                String controllerId = device.getControllerId();

                                Log.d(TAG, String.format("Found device with controller id: \"%s\" (name: \"%s\", address: %s)", controllerId, device.getName(), device.getAddress()));
                                // A null controller id means the device cannot be checked, so it
                                // is skipped rather than treated as a match.
                                if (controllerId == null) {
                                    Log.d(TAG, String.format("Could not check controller id of device %s (name: \"%s\") as the name was null or failed to parse",
                                            device.getAddress(), device.getName()));
                                    return;
                                }

                                // Case-insensitive, so a controller id of ab12 matches an entry of
                                // AB12.
                                boolean controllerMatches = options.getControllerIds().stream()
                                        .anyMatch(id -> id.equalsIgnoreCase(controllerId));

                                if (!controllerMatches) {
                                    Log.d(TAG, String.format("Device %s (name: \"%s\") did not match any of the provided controller ids, ignoring",
                                            device.getAddress(), device.getName()));
                                    return;
                                }

                                Log.d(TAG, String.format("Device %s (name: \"%s\") was on the list of controllers, continuing with this device as target",
                                        device.getAddress(), device.getName()));
                                // The first accepted device becomes the target. Stopping the scan
                                // then lets the join below return early.
                                mTargetDevice.set(new BleDeviceAsync(device));

                                // TODO: maybe not stop scan?
                                Log.d(TAG, "Stopping scan");
                                mBleManager.stopScan();
                            } else {
                                Log.d(TAG, String.format("Ignoring device %s with name \"%s\"",
                                        device.getAddress(), device.getName()));
                            }
                        });

                        // Returns once the scan ends, whether by duration, by the stop above or by
                        // abortUnlock.
                        scanFuture.join();

                        if (mTargetDevice.get() == null) {
                            // With throwing enabled, one empty scan ends the whole unlock with an
                            // exception. Otherwise the run waits scanWaitDelayMs and scans again
                            // without limit.
                            if (options.shouldThrowOnNoDeviceFound()) {
                                throw new Exception("No such device found");
                            } else {
                                // Re-enters Scanning only to let a pending abort turn it into
                                // Aborted, which ends the loop.
                                changeState(State.Scanning);

                                // again, give it a break between scans
                                Log.e(TAG, "No device found... continuing search");
                                try {
                                    Thread.sleep(options.getScanWaitDelayMs());
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Thread sleep interrupted:", e);
                                }
                            }
                        } else {
                            // The budget is reset here because the give-up paths return to
                            // Scanning without resetting it.
                            changeState(State.Connecting);
                            attemptsLeft = options.getRetryCount();
                        }

                        break;
                }
            }
        } finally {
            // Released however the run ends, normally or through an exception, so the next
            // unlockDoor call can acquire the permit.
            mWorkSemaphore.release();
        }
    }
}

/*
 * Collects the options for one door unlock run: retry budget, scan timing, signal threshold,
 * accepted controller ids, the two user identifiers, the GATT service and characteristic to use,
 * and unlock timing. The nested Builder creates a single instance up front and every setter writes
 * straight into it. build hands that same instance back once the user id and user device id are
 * both set. Getters return the fields as they are, so getControllerIds gives the live list the
 * builder filled.
 */
package si.ralnonex.smartdevice;

import android.os.ParcelUuid;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DoorUnlockRequestSettings {
    protected int retryCount = 3;
    protected boolean throwOnNoDeviceFound = false;
    protected int scanDurationMs = 10 * 1000;
    protected int scanWaitDelayMs = 5 * 1000;
    /**
     * When set through the builder this stays zero or below. SmartDoorService accepts a reading
     * only if it is strictly greater than this value, so the default -50 rejects -50 and accepts
     * -49.
     */
    protected int minRequiredRSSI = -50;
    protected List<String> controllerIds = new ArrayList<>();
    protected String userId = null;
    protected String userDeviceId = null;

    protected ParcelUuid serviceUuid = null;
    protected ParcelUuid characteristicUuid = null;
    protected String characteristicName = null;

    protected int minDoorUnlockDelayMs = 0;
    protected int unlockDurationMs = 5000;

    public int getRetryCount() {
        return retryCount;
    }

    public int getScanDurationMs() {
        return scanDurationMs;
    }

    public int getScanWaitDelayMs() {
        return scanWaitDelayMs;
    }

    public boolean shouldThrowOnNoDeviceFound() {
        return throwOnNoDeviceFound;
    }

    public int getMinRequiredRSSI() {
        return minRequiredRSSI;
    }

    public int getMinDoorUnlockDelayMs() {
        return minDoorUnlockDelayMs;
    }

    public List<String> getControllerIds() {
        return controllerIds;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserDeviceId() {
        return userDeviceId;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public ParcelUuid getCharacteristicUuid() {
        return characteristicUuid;
    }

    public String getCharacteristicName() {
        return characteristicName;
    }

    public int getUnlockDurationMs() {
        return unlockDurationMs;
    }

    public static class Builder {
        /**
         * The one instance all setters write into. build returns it rather than a copy, so setters
         * called after build still change the object already handed out.
         */
        protected final DoorUnlockRequestSettings settings = new DoorUnlockRequestSettings();

        public Builder setRetryCount(int retryCount) {
            settings.retryCount = retryCount;
            return this;
        }

        public Builder setThrowOnNoDeviceFound(boolean throwOnNoDeviceFound) {
            settings.throwOnNoDeviceFound = throwOnNoDeviceFound;
            return this;
        }

        public Builder setScanDurationMs(int ms) {
            settings.scanDurationMs = ms;
            return this;
        }

        public Builder setScanWaitDelayMs(int ms) {
            settings.scanWaitDelayMs = ms;
            return this;
        }

        public Builder setMinRequiredRSSI(int minRssi) {
            // Positive input is negated, so 60 and -60 both store -60, and zero stays 0.
            settings.minRequiredRSSI = minRssi > 0 ? -minRssi : minRssi;
            return this;
        }

        public Builder setMinDoorUnlockDelayInSeconds(float seconds) {
            // The cast truncates toward zero: 1.5f becomes 1500 and 0.0004f becomes 0.
            settings.minDoorUnlockDelayMs = (int) (seconds * 1000.0f);
            return this;
        }

        public Builder setUnlockDurationMs(int ms) {
            // Anything below 500, negatives included, is raised to 500: 200 stores 500, while 800
            // stores 800.
            if (ms < 500) {
                settings.unlockDurationMs = 500;
                return this;
            }

            settings.unlockDurationMs = ms;
            return this;
        }

        public Builder addControllerId(String controllerId) {
            // Appends without checking for duplicates. The scan matches ids case-insensitively
            // against this list, so an empty list lets no device through.
            settings.controllerIds.add(controllerId);
            return this;
        }

        public Builder addControllerIds(Collection<? extends String> controllerIds) {
            settings.controllerIds.addAll(controllerIds);
            return this;
        }

        public Builder setUserId(String userId) {
            settings.userId = userId;
            return this;
        }

        public Builder setUserDeviceId(String userDeviceId) {
            settings.userDeviceId = userDeviceId;
            return this;
        }

        public Builder setServiceUuid(ParcelUuid uuid) {
            settings.serviceUuid = uuid;
            return this;
        }

        public Builder setCharacteristicUuid(ParcelUuid uuid) {
            settings.characteristicUuid = uuid;
            return this;
        }

        public Builder setCharacteristicName(String name) {
            settings.characteristicName = name;
            return this;
        }

        /**
         * Only the two user identifiers are checked here. The service UUID, the characteristic
         * choice and the controller ids may still be unset.
         */
        public DoorUnlockRequestSettings build() throws InvalidObjectException {
            if (settings.userId == null) {
                throw new InvalidObjectException("User id cannot be null");
            }

            if (settings.userDeviceId == null) {
                throw new InvalidObjectException("User device id cannot be null");
            }

            return settings;
        }
    }
}

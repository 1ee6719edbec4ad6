/*
 * Converts geofence descriptions between a React Native bridge map and a plain Java object.
 * fromReadableMap checks that each of eight keys exists with the expected bridge type, then
 * applies range checks on radius, RSSI and the controller list before filling a new instance;
 * toReadableMap writes the same eight keys back. The constructor taking a Play services Geofence
 * instead copies position, radius, expiration and request id from it and leaves placeId null. The
 * static key strings are shared by both directions, so the map format is named in one place.
 */
package si.ralnonex.host.staff;

import com.facebook.react.bridge.AssertionException;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

public class AdcGeofence {
    /**
     * Keys of the bridge map; fromReadableMap reads and toReadableMap writes exactly these names.
     */
    public static String kGeofenceIdKey = "geofenceId";
    public static String kPlaceIdKey = "placeId";
    public static String kControllerIdsKey = "controllerIds";
    public static String kLatitudeKey = "latitude";
    public static String kLongitudeKey = "longitude";
    public static String kRadiusKey = "radius";
    public static String kRequiredRssiKey = "requiredRssi";
    public static String kUnlockDelaySecondsKey = "unlockDelaySeconds";

    private List<String> controllerIds;
    private double latitude;
    private double longitude;
    private float radius;
    /**
     * Set only by the Geofence constructor; fromReadableMap leaves it 0 and toReadableMap does not
     * write it.
     */
    private long expirationTime;
    /**
     * Receives the map's geofenceId value, or the Geofence request id in the other constructor.
     */
    private String requestId;
    private String placeId;
    /**
     * Within -127..127 when built by fromReadableMap; the Geofence constructor stores it without a
     * check.
     */
    private int requiredRssi;
    private double delaySeconds;

    /**
     * Leaves every field at its default; fromReadableMap fills the fields directly after creating
     * it.
     */
    public AdcGeofence() {
        super();
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show through
     * getControllerIds.
     */
    public AdcGeofence(Geofence geofence, List<String> controllerIds, int requiredRssi, double delaySeconds) {
        this.controllerIds = controllerIds;
        this.latitude = geofence.getLatitude();
        this.longitude = geofence.getLongitude();
        this.radius = geofence.getRadius();
        this.expirationTime = geofence.getExpirationTime();
        this.requestId = geofence.getRequestId();
        this.requiredRssi = requiredRssi;
        this.delaySeconds = delaySeconds;
    }

    public static AdcGeofence fromReadableMap(ReadableMap geofenceInfo) {

        // Names and types are paired by index, so a new key needs its type at the same position in
        // the second array.
        String[] requiredFieldNames = new String[] { kGeofenceIdKey, kPlaceIdKey, kControllerIdsKey, kLatitudeKey, kLongitudeKey, kRadiusKey, kRequiredRssiKey, kUnlockDelaySecondsKey };
        ReadableType[] requiredFieldTypes = new ReadableType[] { ReadableType.String, ReadableType.String, ReadableType.Array, ReadableType.Number, ReadableType.Number, ReadableType.Number, ReadableType.Number, ReadableType.Number };

        for(int i = 0; i < requiredFieldNames.length; i++) {
            // Presence is checked before type, so a missing key raises NoSuchKeyException rather
            // than a type error.
            if(!geofenceInfo.hasKey(requiredFieldNames[i])) {
                throw new NoSuchKeyException(String.format("The geofence info object must contain a property called \"%s\"", requiredFieldNames[i]));
            }
            // Integers and decimals both arrive as ReadableType.Number, so this check cannot tell
            // them apart.
            if(geofenceInfo.getType(requiredFieldNames[i]) != requiredFieldTypes[i]) {
                throw new UnexpectedNativeTypeException(String.format("Property %s was expected to have type %s", requiredFieldNames[i], requiredFieldTypes[i]));
            }
        }

        // Compared as a double before the float narrowing below, so 99.9 fails and 100 passes.
        if(geofenceInfo.getDouble(kRadiusKey) < 100) {
            throw new AssertionException("Radius must be larger than or equal to 100m");
        }

        int requiredRssi = geofenceInfo.getInt(kRequiredRssiKey);

        // Bounds are inclusive: -127 and 127 pass, -128 and 128 fail.
        if(requiredRssi > 127 || requiredRssi < -127) {
            throw new AssertionException("RequiredRssi must be between 127 and -127");
        }

        ReadableArray controllerIdsArray = geofenceInfo.getArray(kControllerIdsKey);

        // Rejecting an empty array means every instance built from a map has at least one
        // controller id.
        if(controllerIdsArray.size() == 0) {
            throw new AssertionException("ControllerIds must contain at least one string");
        }

        List<String> controllerIds = new ArrayList<>();

        for(int i = 0; i < controllerIdsArray.size(); i++) {
            // The first non-string element, such as a number at index 2, aborts the whole
            // conversion with that index in the message.
            if(controllerIdsArray.getType(i) != ReadableType.String) {
                throw new UnexpectedNativeTypeException(String.format("Controller id with index %d was not a string", i));
            }

            controllerIds.add(controllerIdsArray.getString(i));
        }

        // Fields are assigned only after every check has passed, so a rejected map never yields a
        // partly filled object.
        AdcGeofence result = new AdcGeofence();
        result.requestId = geofenceInfo.getString(kGeofenceIdKey);
        result.placeId = geofenceInfo.getString(kPlaceIdKey);
        result.controllerIds = controllerIds;
        result.latitude = geofenceInfo.getDouble(kLatitudeKey);
        result.longitude = geofenceInfo.getDouble(kLongitudeKey);
        // Narrowed to float, the type Geofence uses for its radius.
        result.radius = (float)geofenceInfo.getDouble(kRadiusKey);
        result.requiredRssi = requiredRssi;
        result.delaySeconds = geofenceInfo.getDouble(kUnlockDelaySecondsKey);

        return result;
    }

    public List<String> getControllerIds() {
        // Returns the internal list itself, so callers share it with this object.
        return this.controllerIds;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public float getRadius() {
        return this.radius;
    }

    public long getExpirationTime() {
        return this.expirationTime;
    }

    public int getRequiredRssi() {
        return requiredRssi;
    }

    public double getDelaySeconds() {
        return delaySeconds;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getPlaceId() {
        return this.placeId;
    }

    /**
     * Produces a map that fromReadableMap accepts again as long as the fields still meet its
     * checks; every number goes out as a double, so an RSSI of -60 is written as -60.0 and still
     * reads back as a Number.
     */
    public ReadableMap toReadableMap() {
        WritableMap result = new WritableNativeMap();
        result.putString(kGeofenceIdKey, getRequestId());
        result.putString(kPlaceIdKey, getPlaceId());
        WritableArray controllerIds = new WritableNativeArray();

        // Needs a non-null controller list; an instance from the no-argument constructor whose
        // list was never set would throw here.
        for(String controllerId : getControllerIds()) {
            controllerIds.pushString(controllerId);
        }

        result.putArray(kControllerIdsKey, controllerIds);

        result.putDouble(kLatitudeKey, getLatitude());
        result.putDouble(kLongitudeKey, getLongitude());
        result.putDouble(kRadiusKey, getRadius());
        result.putDouble(kRequiredRssiKey, getRequiredRssi());
        result.putDouble(kUnlockDelaySecondsKey, getDelaySeconds());

        return result;
    }
}

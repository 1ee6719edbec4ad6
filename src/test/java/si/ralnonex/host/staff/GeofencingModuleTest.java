/*
 * Checks GeofencingModule's user and geofence calls against the two places a geofence lives: the
 * geofencing client and the list SharedPreferencesHelper keeps. A registration or removal must
 * show the same ids in both, lookups ignore case, and a malformed geofence map is refused with a
 * message naming one problem while both lists stay empty. The two helpers read each list as
 * request ids in the order the list gives them.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import si.ralnonex.host.staff.util.SharedPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class GeofencingModuleTest {
    private GeofencingModule geofencing;

    @Before
    public void setUp() {
        Host.boot();
        geofencing = Host.module(GeofencingModule.class);
    }


    /**
     * Ids as the geofencing client reports them, in its order.
     */
    private static List<String> clientIds() {
        List<String> ids = new ArrayList<>();
        for (Geofence g : LocationServices.getGeofencingClient(Host.app()).getRegisteredGeofences()) ids.add(g.getRequestId());
        return ids;
    }

    /**
     * Ids from the geofence list that SharedPreferencesHelper keeps for the app.
     */
    private static List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        for (AdcGeofence g : SharedPreferencesHelper.getGeofenceList(Host.app())) ids.add(g.getRequestId());
        return ids;
    }

    @Test
    public void setCurrentUserStoresTheUserThatUnlocksAreSignedFor() {
        assertNull(Host.call(a -> geofencing.setCurrentUser("user-1", "device-1", a)).error());

        // The pair is read back through SharedPreferencesHelper rather than through the module, so
        // the test checks what was persisted.
        UserInfo user = SharedPreferencesHelper.getCurrentUser(Host.app());
        assertEquals("user-1", user.userId);
        assertEquals("device-1", user.userDeviceId);
    }

    @Test
    public void geofencesAreAddedFoundAndRemovedInClientAndStore() {
        assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence("gate", "c-1", "c-2"), a)).error());
        assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence("yard", "c-3"), a)).error());
        // Both lists keep registration order, gate then yard.
        assertEquals(List.of("gate", "yard"), clientIds());
        assertEquals(List.of("gate", "yard"), storedIds());

        // Lookups with "GATE" and "Gate" both find the geofence registered as "gate".
        assertEquals(true, Host.call(a -> geofencing.isGeofenceRegistered("GATE", a)).value());
        ReadableMap gate = (ReadableMap) Host.call(a -> geofencing.getGeofence("Gate", a)).value();
        assertEquals("place-gate", gate.getString("placeId"));
        assertEquals("c-2", gate.getArray("controllerIds").getString(1));
        // radius and requiredRssi come from the Host.geofence defaults of 150 and -70 and read
        // back unchanged; requiredRssi reads back as an int although it was put in as a double.
        assertEquals(150, gate.getDouble("radius"), 0);
        assertEquals(-70, gate.getInt("requiredRssi"));

        assertNull(Host.call(a -> geofencing.removeGeofence("gate", a)).error());
        assertEquals(List.of("yard"), clientIds());
        assertEquals(List.of("yard"), storedIds());
        assertEquals(false, Host.call(a -> geofencing.isGeofenceRegistered("gate", a)).value());
        // After removal the getter fails with a message that carries the id as it was asked for,
        // rather than answering with a null value.
        assertEquals("Geofence with id gate not found", Host.call(a -> geofencing.getGeofence("gate", a)).error());

        assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence("gate", "c-1"), a)).error());
        // One removeGeofences call clears both lists.
        assertNull(Host.call(a -> geofencing.removeGeofences(a)).error());
        assertEquals(List.of(), clientIds());
        assertEquals(List.of(), storedIds());
    }

    @Test
    public void tryGeofenceBeforeAUserIsSetIsRefused() {
        // No setCurrentUser runs in this test, so no user is stored when tryGeofence looks for
        // one.
        assertEquals("User info is not set", Host.call(a -> geofencing.tryGeofence(Host.geofence("gate", "c-1"), a)).error());
    }

    @Test
    public void badGeofenceMapsAreRefusedAndNothingIsStored() {
        WritableNativeMap missing = new WritableNativeMap();
        missing.putString("geofenceId", "x");
        // Only geofenceId is present, yet the refusal names just placeId although controllerIds,
        // radius and the rest are also absent, so one problem is reported at a time.
        assertEquals("The geofence info object must contain a property called \"placeId\"",
                Host.call(a -> geofencing.registerGeofence(missing, a)).error());

        WritableNativeMap wrongType = Host.geofence("x", "c-1");
        // A numeric field given as a string is refused by its type, not parsed.
        wrongType.putString("radius", "150");
        assertEquals("Property radius was expected to have type Number", Host.call(a -> geofencing.registerGeofence(wrongType, a)).error());

        WritableNativeMap small = Host.geofence("x", "c-1");
        // 99.9 fails while the default 150 passes, so 100 m is the smallest radius accepted.
        small.putDouble("radius", 99.9);
        assertEquals("Radius must be larger than or equal to 100m", Host.call(a -> geofencing.registerGeofence(small, a)).error());

        WritableNativeMap loud = Host.geofence("x", "c-1");
        // 128 is one past the top of the accepted range of -127 to 127.
        loud.putDouble("requiredRssi", 128);
        assertEquals("RequiredRssi must be between 127 and -127", Host.call(a -> geofencing.registerGeofence(loud, a)).error());

        assertEquals("ControllerIds must contain at least one string",
                Host.call(a -> geofencing.registerGeofence(Host.geofence("x"), a)).error());

        WritableNativeMap notAString = Host.geofence("x", "c-1");
        WritableNativeArray controllers = new WritableNativeArray();
        controllers.pushString("c-1");
        // A map follows a valid string, and the message gives index 1, the map's position.
        controllers.pushMap(new WritableNativeMap());
        notAString.putArray("controllerIds", controllers);
        assertEquals("Controller id with index 1 was not a string", Host.call(a -> geofencing.registerGeofence(notAString, a)).error());

        // None of the refused maps left anything in either list.
        assertTrue(clientIds().isEmpty());
        assertTrue(storedIds().isEmpty());
    }
}

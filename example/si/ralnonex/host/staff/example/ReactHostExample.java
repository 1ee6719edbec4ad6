/*
 * Builds a ReactApplicationContext over the Robolectric application and collects the package's
 * modules into a map keyed by getName. It then calls them in a fixed order: the user first, then a
 * key pair for that user, then two registrations of the same geofence id that differ only in
 * radius. The main looper is idled before getGeofence so that the registration answers have been
 * delivered first. The event is logged before getEvents so that the list read back includes it.
 * Every answer goes to stdout through print or printPromise, labelled with the call that produced
 * it.
 */
package si.ralnonex.host.staff.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import keystore.standin.AndroidKeyStoreProvider;
import si.ralnonex.host.staff.EventLogModule;
import si.ralnonex.host.staff.GeofencingModule;
import si.ralnonex.host.staff.NativeModulesPackage;
import si.ralnonex.host.staff.SigningModule;

/**
 * Plays React Native's part, with Robolectric as Android: asks the package for its modules and
 * calls them as JS does, printing what each callback or promise gives back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
    /**
     * Prints the label and every argument JS would have received, as in "setCurrentUser ->
     * callback[...]".
     */
    private static Callback print(String call) {
        return args -> System.out.println(call + " -> callback" + Arrays.toString(args));
    }

    /**
     * Reports whichever of resolve or reject(Throwable) the module calls, prefixed with that
     * call's label.
     */
    private static Promise printPromise(String call) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(call + " -> resolved " + value);
            }

            @Override
            public void reject(Throwable throwable) {
                System.out.println(call + " -> rejected " + throwable);
            }
        };
    }

    /**
     * Builds the map a JS caller would pass to registerGeofence. Every field except radius is
     * fixed, so two maps differ only in radius and share the geofenceId front-gate. Numbers go in
     * as doubles, the type JS numbers take on the bridge.
     */
    private static WritableNativeMap geofence(double radius) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("geofenceId", "front-gate");
        map.putString("placeId", "office");
        WritableNativeArray controllers = new WritableNativeArray();
        controllers.pushString("6a1f5d2e-90b4-4c1e-8f3a-2b7c9d0e1f22");
        map.putArray("controllerIds", controllers);
        map.putDouble("latitude", 46.0569);
        map.putDouble("longitude", 14.5058);
        map.putDouble("radius", radius);
        map.putDouble("requiredRssi", -70);
        map.putDouble("unlockDelaySeconds", 1);
        return map;
    }

    @Test
    public void run() {
        // Android installs its key store provider at start; here the stand-in takes its place.
        Security.addProvider(new AndroidKeyStoreProvider());

        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new NativeModulesPackage().createNativeModules(context)) {
            // A later module with the same name would replace an earlier one in this map.
            modules.put(module.getName(), module);
        }
        System.out.println("Modules: " + modules.keySet());
        // These keys must match what each module's getName returns for the lookups to find it.
        GeofencingModule geofencing = (GeofencingModule) modules.get("GeofencingModule");
        SigningModule signing = (SigningModule) modules.get("SigningModule");
        EventLogModule eventLog = (EventLogModule) modules.get("EventLogModule");

        // The same user id goes to setCurrentUser and to generateKeyPair.
        geofencing.setCurrentUser("user-42", "phone-1", print("setCurrentUser"));
        signing.generateKeyPair("user-42", printPromise("generateKeyPair"));
        geofencing.registerGeofence(geofence(150), print("registerGeofence(radius 150)"));
        geofencing.registerGeofence(geofence(50), print("registerGeofence(radius 50)"));
        // Play services answers on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Read after the looper is idled, this shows what is stored for front-gate after both
        // registrations.
        geofencing.getGeofence("front-gate", print("getGeofence"));

        WritableNativeMap event = new WritableNativeMap();
        event.putString("message", "Opened the door list");
        event.putString("type", "app");
        eventLog.logEvent(event, printPromise("logEvent"));
        eventLog.getEvents(printPromise("getEvents"));
    }
}

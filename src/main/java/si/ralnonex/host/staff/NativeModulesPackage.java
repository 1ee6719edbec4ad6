/*
 * Builds a new set of the three modules over the given context on each call from React Native, and
 * registers no view managers.
 */
package si.ralnonex.host.staff;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands React Native the modules that JS calls; it lives here because their constructors are
 * package-private.
 */
public class NativeModulesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list order is the order React Native receives the modules in; callers that key them
        // by getName, as the example does, don't depend on it.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new GeofencingModule(reactContext));
        modules.add(new SigningModule(reactContext));
        modules.add(new EventLogModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

/*
 * Keeps the Flipper initialization entry point, which does nothing.
 */
package si.ralnonex.host.staff;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(
    Context context, ReactInstanceManager reactInstanceManager) {
    // no op
  }
}

/*
 * Exposes per-user key pairs from the SigningService singleton to React Native. Each method calls
 * the service with the given user ID and resolves its Promise with the result. Any exception is
 * logged and passed to promise.reject, so JavaScript always gets exactly one outcome. Key
 * generation returns only the public key, Base64-encoded, while signing returns the signature
 * string that the service produces for a user, device and controller.
 */
package si.ralnonex.host.staff;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.security.KeyPair;

import si.ralnonex.signing.SigningService;

public class SigningModule extends ReactContextBaseJavaModule {
  final static String LOG_TAG = "SigningModule";

  SigningModule(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void hasKeyPair(String user_id, Promise promise) {
    try {
      boolean hasKeyPair = SigningService.getInstance().hasKeyPair(user_id);
      promise.resolve(hasKeyPair);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Failed to check presence of key pair", e);
      promise.reject(e);
    }
  }

  @ReactMethod
  public void generateKeyPair(String user_id, Promise promise) {
    try {
      KeyPair keyPair = SigningService.getInstance().generateKeyPair(user_id);
      // The encoded public key is returned as Base64 with the DEFAULT flag, which wraps the output
      // with line breaks.
      promise.resolve(Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT));
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error generating key pair", e);
      promise.reject(e);
    }
  }

  @ReactMethod
  public void deleteKeyPair(String user_id, Promise promise) {
    try {
      SigningService.getInstance().deleteKeyPair(user_id);
      // Resolves true after the service returns, whether or not a key pair existed.
      promise.resolve(true);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error deleting key pair", e);
      promise.reject(e);
    }
  }

  @ReactMethod
  public void signPlaceUnlockRequest(String user_id, String user_device_id, String controller_id,
                                     Promise promise) {
    try {
      String signature =
        SigningService.getInstance().signPlaceUnlockRequest(user_id, user_device_id, controller_id);
      promise.resolve(signature);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Failed to sign place unlock request", e);
      promise.reject(e);
    }
  }

  @Override
  public String getName() {
    // Name under which React Native code reaches this module.
    return "SigningModule";
  }
}

/*
 * Bridges React Native calls to Google geofencing and keeps a copy of each registered AdcGeofence
 * in SharedPreferencesHelper's list, which GeofenceBroadcastReceiver reads on transitions.
 * Location Services tasks run first, and the stored list changes only in their success listeners.
 * GPS polling of the stored type starts when the list gains its first entry and stops when it
 * becomes empty. All adds and the bulk remove share one cached broadcast PendingIntent.
 * reregisterAllGeofences rebuilds every registration from the stored list, and tryGeofence and
 * unlockDoor trigger unlocks without any geofence event.
 */
package si.ralnonex.host.staff;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import si.ralnonex.ble.BleManager;
import si.ralnonex.host.staff.location.polling.GpsPolling;
import si.ralnonex.host.staff.util.SharedPreferencesHelper;
import si.ralnonex.smartdevice.DoorUnlockRequestSettings;
import si.ralnonex.smartdevice.SmartDoorService;

public class GeofencingModule extends ReactContextBaseJavaModule {
  public final static String EVENT_GEOFENCE_ENTER = "geofence_enter";
  public final static String EVENT_GEOFENCE_EXIT = "geofence_exit";
  private static final String TAG = "adc-geofence-module";
  /**
   * Static so that module instances and reregisterAllGeofences hand Location Services the same
   * PendingIntent; removeGeofences relies on this to remove by intent.
   */
  private static PendingIntent mGeofencingRequestIntent;
  ReactApplicationContext mContext;
  GeofencingClient mGeofencingClient;

  GeofencingModule(ReactApplicationContext context) {
    super(context);
    mContext = context;
    // Static methods build their own client from the Context they receive and do not use this
    // field.
    mGeofencingClient = LocationServices.getGeofencingClient(context);
  }

  @ReactMethod
  public void setCurrentUser(String user_id, String user_device_id, Callback onCallback) {
    try {
      Log.d(TAG, String.format("setCurrentUser(\"%s\", \"%s\")", user_id, user_device_id));
      UserInfo userInfo = new UserInfo();
      userInfo.userId = user_id;
      userInfo.userDeviceId = user_device_id;
      SharedPreferencesHelper.setCurrentUser(mContext, userInfo);
      onCallback.invoke(null, null);
    } catch (Exception e) {
      Log.d(TAG, "Failed to set current user", e);
      onCallback.invoke("Failed to set current user", null);
    }
  }

  @ReactMethod
  public void isGeofenceRegistered(String geofence_id, Callback onCallback) {
    Log.d(TAG, String.format("isGeofenceRegistered(\"%s\")", geofence_id));

    List<AdcGeofence> geofences = SharedPreferencesHelper.getGeofenceList(mContext);
    for (AdcGeofence geofence : geofences) {
      if (geofence_id.equalsIgnoreCase(geofence.getRequestId())) {
        onCallback.invoke(null, true);
        return;
      }
    }

    onCallback.invoke(null, false);
  }

  @ReactMethod
  public void getGeofence(String geofence_id, Callback onCallback) {
    Log.d(TAG, String.format("getGeofence(\"%s\")", geofence_id));

    List<AdcGeofence> geofences = SharedPreferencesHelper.getGeofenceList(mContext);
    for (AdcGeofence geofence : geofences) {
      if (geofence_id.equalsIgnoreCase(geofence.getRequestId())) {
        onCallback.invoke(null, geofence.toReadableMap());
        return;
      }
    }

    onCallback.invoke(String.format("Geofence with id %s not found", geofence_id), null);
  }

  @ReactMethod
  public void registerGeofence(ReadableMap geofence_info, Callback onCallback) {
    Log.d(TAG, String.format("registerGeofence(\"%s\")", geofence_info));

    if (geofence_info == null) {
      onCallback.invoke("Geofence info cannot be null", null);
      return;
    }

    // Parse geofence info
    AdcGeofence adcGeofence;
    try {
      // Parse errors from fromReadableMap go back through the callback with the exception's
      // message, and nothing is registered.
      adcGeofence = AdcGeofence.fromReadableMap(geofence_info);
    } catch (Exception e) {
      onCallback.invoke(e.getMessage(), null);
      return;
    }

    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
    // Only exit is requested as the initial trigger, so registering while already inside the fence
    // does not raise an immediate enter, and so causes no unlock.
    builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_EXIT);

    Geofence geofence =
    new Geofence.Builder()
      // Set the request ID of the geofence. This is a string to identify this
      // geofence.
      .setRequestId(adcGeofence.getRequestId())

      // Set the circular region of this geofence.
      .setCircularRegion(
        adcGeofence.getLatitude(),
        adcGeofence.getLongitude(),
        adcGeofence.getRadius()
      )

      // Set the expiration duration of the geofence. This geofence gets automatically
      // removed after this period of time.
      .setExpirationDuration(Geofence.NEVER_EXPIRE)

      // Set the transition types of interest. Alerts are only generated for these
      // transition. We track entry and exit transitions.
      .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)

      // Create the geofence.
      .build();

    builder.addGeofence(geofence);
    GeofencingRequest geofencingRequest = builder.build();

    OnCompleteListener<Void> onCompleteListener = task -> {
      if (task.isSuccessful()) {
        Log.d(TAG, "Geofence added");
        Toast.makeText(getReactApplicationContext(), "Geofencing added", Toast.LENGTH_SHORT).show();

        // An existing entry with exactly the same request ID, compared with case, is replaced
        // rather than duplicated. Breaking right after remove keeps the loop from touching the
        // modified list.
        List<AdcGeofence> geofences = SharedPreferencesHelper.getGeofenceList(mContext);
        for (AdcGeofence g : geofences) {
          if (g.getRequestId().equals(geofence.getRequestId())) {
            geofences.remove(g);
            break;
          }
        }
        geofences.add(adcGeofence);
        SharedPreferencesHelper.updateGeofenceList(mContext, geofences);

        // Polling starts only when the list size is one after the add. Example: with one stored
        // fence "a", adding "b" gives size 2 and no start. Re-registering "a" alone removes it and
        // adds it back to size 1, so start is called again.
        if (geofences.size() == 1) {
          try {
            startLocationPolling(mContext, SharedPreferencesHelper.getGeofencePollingType(mContext));
          } catch (Exception e) {
            Log.e(TAG, "Failed to start location polling on geofence register", e);
          }
        }

        onCallback.invoke(null, null);
      } else {
        Log.w(TAG, "Geofence failed to add", task.getException());
        Toast.makeText(getReactApplicationContext(), "Geofencing failed to add", Toast.LENGTH_SHORT).show();

        if (task.getException() != null)
          onCallback.invoke(String.format("Geofence adding failed: %s", task.getException().getMessage()), null);
        else
          onCallback.invoke("Geofence adding failed", null);
      }
    };

    mGeofencingClient
      .addGeofences(geofencingRequest, getGeofencingRequestIntent())
      .addOnCompleteListener(onCompleteListener);
  }

  /**
   * Registers every stored geofence again in one request, then starts polling of the stored type
   * on success. It blocks the calling thread until the completion listener counts down the latch,
   * on success or failure.
   */
  public static void reregisterAllGeofences(Context context) {
    Log.d(TAG, "Re-registering all geofences");

    GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);

    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
    builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_EXIT);

    List<AdcGeofence> geofenceList = SharedPreferencesHelper.getGeofenceList(context);
    // With an empty or missing list, nothing is requested and polling is not started.
    if (geofenceList == null || geofenceList.isEmpty()) {
      Log.d(TAG,"No geofences to re-register");
      return;
    }

    for (AdcGeofence adcGeofence : geofenceList) {
      Geofence geofence =
        new Geofence.Builder()
          // Set the request ID of the geofence. This is a string to identify this
          // geofence.
          .setRequestId(adcGeofence.getRequestId())

          // Set the circular region of this geofence.
          .setCircularRegion(
            adcGeofence.getLatitude(),
            adcGeofence.getLongitude(),
            adcGeofence.getRadius()
          )

          // Set the expiration duration of the geofence. This geofence gets automatically
          // removed after this period of time.
          .setExpirationDuration(Geofence.NEVER_EXPIRE)

          // Set the transition types of interest. Alerts are only generated for these
          // transition. We track entry and exit transitions.
          .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)

          // Create the geofence.
          .build();
      builder.addGeofence(geofence);
    }
    GeofencingRequest geofencingRequest = builder.build();
    Log.d(TAG,"Built geofencing request");

    CountDownLatch latch = new CountDownLatch(1);

    OnCompleteListener<Void> onCompleteListener = task -> {
      if (task.isSuccessful()) {
        Log.d(TAG, "Re-registered all geofences");

        try {
          // Unlike registerGeofence, polling is started after every successful re-registration,
          // whatever the list size.
          startLocationPolling(context, SharedPreferencesHelper.getGeofencePollingType(context));
        } catch (Exception e) {
          Log.e(TAG, "Failed to start location polling on re-register", e);
        }

        // Each branch counts down, so await returns on either outcome.
        latch.countDown();
      } else {
        Log.e(TAG, "Geofence failed to re-register geofences", task.getException());
        latch.countDown();
      }
    };

    try {
      geofencingClient
        .addGeofences(geofencingRequest, getGeofencingRequestIntent(context))
        .addOnCompleteListener(onCompleteListener);

      latch.await();
    } catch (SecurityException se) {
      Log.e(TAG, "User has not granted permissions for setting up geofences", se);
    } catch (InterruptedException e) {
      Log.e(TAG, "Re-registering geofences got interrupted", e);
    }
  }

  @ReactMethod
  public void removeGeofence(String geofence_id, Callback onCallback) {
    Log.d(TAG, String.format("removeGeofence(\"%s\")", geofence_id));

    List<String> idList = new ArrayList<>();
    idList.add(geofence_id);

    OnCompleteListener<Void> onCompleteListener = task -> {
      if (task.isSuccessful()) {
        Log.d(TAG, "Geofence removed");
        Toast.makeText(getReactApplicationContext(), "Geofence removed", Toast.LENGTH_SHORT).show();

        List<AdcGeofence> existingGeofences = SharedPreferencesHelper.getGeofenceList(mContext);
        List<AdcGeofence> newGeofences = new ArrayList<>();
        for (AdcGeofence g : existingGeofences) {
          if (!g.getRequestId().equals(geofence_id))
            newGeofences.add(g);
        }
        SharedPreferencesHelper.updateGeofenceList(mContext, newGeofences);

        // Polling of the stored type stops only once no stored fence is left.
        if (newGeofences.isEmpty()) {
          stopLocationPolling(mContext, SharedPreferencesHelper.getGeofencePollingType(mContext));
        }

        onCallback.invoke(null, null);
      } else {
        Log.w(TAG, "Geofence failed to remove", task.getException());
        Toast.makeText(getReactApplicationContext(), "Geofence failed to remove", Toast.LENGTH_SHORT).show();

        if (task.getException() != null)
          onCallback.invoke(String.format("Geofence failed to remove: %s", task.getException().getMessage()), null);
        else
          onCallback.invoke("Geofence failed to remove", null);
      }
    };

    mGeofencingClient
      .removeGeofences(idList)
      .addOnCompleteListener(onCompleteListener);
  }

  @ReactMethod
  public void removeGeofences(Callback onCallback) {
    Log.d(TAG, "removeGeofences()");

    OnCompleteListener<Void> onCompleteListener = task -> {
      if (task.isSuccessful()) {
        Toast.makeText(getReactApplicationContext(), "Geofencing removed", Toast.LENGTH_SHORT).show();

        // Removal is by PendingIntent, so every geofence added with it is dropped, and polling
        // stops with the last one as in removeGeofence.
        SharedPreferencesHelper.clearGeofenceList(mContext);
        stopLocationPolling(mContext, SharedPreferencesHelper.getGeofencePollingType(mContext));

        onCallback.invoke(null, null);
      } else {
        Log.w(TAG, "Geofence failed to remove", task.getException());
        Toast.makeText(getReactApplicationContext(), "Geofencing failed to remove", Toast.LENGTH_SHORT).show();

        if (task.getException() != null)
          onCallback.invoke(String.format("Geofence failed to remove: %s", task.getException().getMessage()), null);
        else
          onCallback.invoke("Geofence failed to remove", null);
      }
    };

    mGeofencingClient
      .removeGeofences(getGeofencingRequestIntent())
      .addOnCompleteListener(onCompleteListener);
  }

  @ReactMethod
  public void tryGeofence(ReadableMap geofence_info, Callback onCallback) {
    // Parse geofence info
    AdcGeofence geofence;
    try {
      geofence = AdcGeofence.fromReadableMap(geofence_info);
    } catch (Exception e) {
      onCallback.invoke(e.getMessage(), null);
      return;
    }
    UserInfo currentUser = SharedPreferencesHelper.getCurrentUser(mContext);
    if (currentUser == null) {
      onCallback.invoke("User info is not set", null);
      return;
    }
    Data.Builder dataBuilder =
      new Data.Builder()
        .putString("user_id", currentUser.userId)
        .putString("user_device_id", currentUser.userDeviceId)
        .putStringArray("controller_ids", geofence.getControllerIds().toArray(new String[0]))
        .putInt("required_rssi", geofence.getRequiredRssi() > 0 ? -geofence.getRequiredRssi() : geofence.getRequiredRssi())
        .putFloat("door_unlock_delay_seconds", (float)geofence.getDelaySeconds());

    OneTimeWorkRequest request =
      new OneTimeWorkRequest.Builder(AutomaticSmartDoorWorker.class)
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        .setInputData(dataBuilder.build())
        .build();

    WorkManager.getInstance(getReactApplicationContext()).enqueue(request);
    // Invoked right after enqueueing, so success means the work was queued, not that a door was
    // unlocked.
    onCallback.invoke(null, null);
  }

  @ReactMethod
  public void unlockDoor(String controller_id, Callback onCallback) {
    SmartDoorService service = new SmartDoorService(new BleManager(mContext));
    try {
      // With no stored user, reading its fields throws, and the catch below reports that through
      // the callback.
      UserInfo currentUser = SharedPreferencesHelper.getCurrentUser(mContext);
      service.unlockDoor(
        new DoorUnlockRequestSettings.Builder()
          .addControllerId(controller_id)
          .setUserId(currentUser.userId)
          .setUserDeviceId(currentUser.userDeviceId)
          .setThrowOnNoDeviceFound(true)
          .setMinRequiredRSSI(-127)
          .setServiceUuid(ParcelUuid.fromString("2a35fd84-3cde-4e38-8f37-6d866f05d0ac"))
          .setCharacteristicName("auto-unlock")
          .build(),
        state -> {

        }
      );
      onCallback.invoke(null, null);
    } catch (Exception e) {
      Log.e(TAG, "Failed to unlock door", e);
      onCallback.invoke(String.format("Failed to unlock door: %s", e.getMessage()), null);
    }
  }

  @ReactMethod
  public void setGeofencePollingType(String polling_type, Callback onCallback) {
    GeofencePollingType pt;
    switch (polling_type.toLowerCase(Locale.ROOT)) {
      case "passive":
        pt = GeofencePollingType.PASSIVE;
        break;
      case "semi-active":
        pt = GeofencePollingType.REQUEST_GPS_LOCATION_UPDATES;
        break;
      case "active":
        pt = GeofencePollingType.REQUEST_GPS_LOCATION_UPDATES_WITH_SERVICE;
        break;
      default:
        // The error goes back as the only callback argument, and the stored type and current
        // polling are left untouched.
        onCallback.invoke(String.format("Unrecognized polling type: %s", polling_type));
        return;
    }

    Log.d(TAG, String.format("Changing geofence polling type to %s", polling_type));
    GeofencePollingType currentPollingType = SharedPreferencesHelper.getGeofencePollingType(mContext);
    // The old type's polling is stopped even when no geofences are stored, so a switch never
    // leaves two polling modes running.
    stopLocationPolling(mContext, currentPollingType);

    // Only start polling with the new type if there are currently geofences registered
    if (!SharedPreferencesHelper.getGeofenceList(mContext).isEmpty()) {
      try {
        startLocationPolling(mContext, pt);
      } catch (Exception e) {
        Log.e(TAG, String.format("Failed to start location polling for new geofence polling type: %s", polling_type), e);
        try {
          startLocationPolling(mContext, currentPollingType);
        } catch (Exception restartException) {
          Log.e(TAG, "Failed to restart location polling for the stored geofence polling type", restartException);
        }
        onCallback.invoke(String.format("Failed to update geofence polling type to %s", polling_type), null);
        return;
      }
    }
    // Saved only after a successful start. On failure, the old type stays stored and its polling
    // is started again.
    SharedPreferencesHelper.setGeofencePollingType(mContext, pt);

    onCallback.invoke(null, null);
  }

  @ReactMethod
  public void getGeofencePollingType(Callback onCallback) {
    GeofencePollingType pt = SharedPreferencesHelper.getGeofencePollingType(mContext);
    // Maps each enum value back to the same strings that setGeofencePollingType accepts; every
    // value has a case.
    switch (pt) {
      case PASSIVE:
        onCallback.invoke(null, "passive");
        break;
      case REQUEST_GPS_LOCATION_UPDATES:
        onCallback.invoke(null, "semi-active");
        break;
      case REQUEST_GPS_LOCATION_UPDATES_WITH_SERVICE:
        onCallback.invoke(null, "active");
        break;
    }
  }

  /**
   * PASSIVE starts nothing. The other two call GpsPolling, either directly or through its service,
   * and any exception reaches the caller.
   */
  private static void startLocationPolling(Context context, GeofencePollingType pollingType) throws Exception {
    switch (pollingType) {
      case PASSIVE: {
        // Do nothing
      }
      break;
      case REQUEST_GPS_LOCATION_UPDATES: {
        // Request location updates
        GpsPolling.startGpsPolling(context);
      }
      break;
      case REQUEST_GPS_LOCATION_UPDATES_WITH_SERVICE: {
        GpsPolling.startGpsPollingService(context);
      }
      break;
    }
  }

  /**
   * Mirrors startLocationPolling for each type and throws nothing checked, so callers need no try.
   */
  private static void stopLocationPolling(Context context, GeofencePollingType pollingType) {
    switch (pollingType) {
      case PASSIVE: {
        // Do nothing
      }
      break;
      case REQUEST_GPS_LOCATION_UPDATES: {
        // Stop location updates
        GpsPolling.stopGpsPolling(context);
      }
      break;
      case REQUEST_GPS_LOCATION_UPDATES_WITH_SERVICE: {
        GpsPolling.stopGpsPollingService(context);
      }
      break;
    }
  }

  /**
   * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
   * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
   * current list of geofences.
   *
   * @return A PendingIntent for the broadcast receiver that handles geofence transitions.
   */
  public static PendingIntent getGeofencingRequestIntent(Context context) {
    Log.d(TAG, String.format("Getting pending intent %s", mGeofencingRequestIntent));
    if (mGeofencingRequestIntent != null) {
      return mGeofencingRequestIntent;
    }
    else {
      mGeofencingRequestIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

      return mGeofencingRequestIntent;
    }
  }

  public PendingIntent getGeofencingRequestIntent() {
    // Uses the React application context for the first creation.
    return getGeofencingRequestIntent(getReactApplicationContext());
  }

  @Override
  public String getName() {
    // Name under which React Native code reaches this module.
    return "GeofencingModule";
  }
}

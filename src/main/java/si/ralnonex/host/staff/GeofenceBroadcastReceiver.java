/*
 * Turns geofence transitions from Location Services into door-unlock work. An enter transition
 * checks that a current user is stored, then matches each triggering fence ID against the geofence
 * list kept by SharedPreferencesHelper without regard to case. It enqueues one
 * AutomaticSmartDoorWorker per match, carrying the user identity and that fence's controllers,
 * RSSI and delay. Exit transitions are only written to the event log. The user and the geofence
 * list are written by GeofencingModule, so this receiver does nothing useful until that module has
 * stored them.
 */
package si.ralnonex.host.staff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.ralnonex.host.staff.event_log.EventLog;
import si.ralnonex.host.staff.util.SharedPreferencesHelper;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = "smart-host-geofence-evt";

  /**
   * Runs for each broadcast from the PendingIntent built in
   * GeofencingModule.getGeofencingRequestIntent; the intent carries the event that
   * GeofencingEvent.fromIntent parses.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Geofence broadcast receiver, received a new intent " + intent);
    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
    Log.d(TAG, "Geofence broadcast receiver, event parsed " + geofencingEvent);

    // Get geofence transition type
    int geofenceTransition = geofencingEvent.getGeofenceTransition();
    Log.d(TAG, "Geofence broadcast receiver, getGeofenceTransition");

    // Geofences are registered for enter and exit only, so these are the two branches; any other
    // transition value falls through and nothing happens.
    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
      Log.d(TAG, "Geofence entered");

      // The user is checked before any fence is looked at, so with no stored user nothing is
      // enqueued and the event log records why.
      UserInfo currentUser = SharedPreferencesHelper.getCurrentUser(context);
      if (currentUser == null) {
        Log.e(TAG, "Cannot handle automatic unlock, user info is not set");
        EventLog.getInstance(context).logEvent("Auto unlock can't run, user info is not set", "geofence");
        return;
      }

      // Get triggering geofences
      List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
      if (triggeringGeofences == null) {
        Log.e(TAG, "Cannot handle automatic unlock, list of triggering geofences was null");
        return;
      }

      Log.d(TAG, "Got geofence list");
      // Every triggering fence is logged here, including fences that have no stored entry and are
      // dropped below.
      for (Geofence g : triggeringGeofences) {
        EventLog.getInstance(context).logEvent(String.format("Geofence %s entered (radius: %fm)", g.getRequestId(), g.getRadius()), "geofence");
      }

      List<AdcGeofence> geofences = SharedPreferencesHelper.getGeofenceList(context);
      // Keys are lowercased so that, for example, an event ID "Door-A" finds a stored "door-a". If
      // two stored fences differ only in case, the later one overwrites the earlier key.
      Map<String, AdcGeofence> adcGeofences = new HashMap<>();
      for (AdcGeofence g : geofences) {
        adcGeofences.put(g.getRequestId().toLowerCase(), g);
      }
      List<AdcGeofence> adcTriggers = new ArrayList<>();
      // Triggering fences without a stored entry are skipped, so a fence left registered in
      // Location Services but missing from the stored list causes no unlock.
      for (Geofence g : triggeringGeofences) {
        if (!adcGeofences.containsKey(g.getRequestId().toLowerCase()))
          continue;
        adcTriggers.add(adcGeofences.get(g.getRequestId().toLowerCase()));
      }

      if (adcTriggers.isEmpty()) {
        Log.e(TAG, "Cannot handle automatic unlock, no registered ADC geofences were triggered");
        return;
      }

      // One work request is built per matched fence, so entering two stored fences at once
      // enqueues two independent workers.
      for (AdcGeofence geofence : adcTriggers) {
        Map<String, String> logParams = new HashMap<>();
        logParams.put("place_id", geofence.getPlaceId());
        logParams.put("radius", Float.toString(geofence.getRadius()));
        logParams.put("required_rssi", Integer.toString(geofence.getRequiredRssi()));
        // The delay is logged as a double but passed to the worker as a float; the RSSI is passed
        // as stored, with no change of sign.
        logParams.put("delay_seconds", Double.toString(geofence.getDelaySeconds()));
        EventLog.getInstance(context).logEvent(String.format("Geofence %s triggered", geofence.getRequestId()), "geofence", logParams);
        Data.Builder dataBuilder =
          new Data.Builder()
            .putString("user_id", currentUser.userId)
            .putString("user_device_id", currentUser.userDeviceId)
            .putFloat("door_unlock_delay_seconds", (float)geofence.getDelaySeconds())
            .putInt("required_rssi", geofence.getRequiredRssi())
            .putStringArray("controller_ids", geofence.getControllerIds().toArray(new String[0]));

        Log.d(TAG, "Preparing work request");
        OneTimeWorkRequest request =
          new OneTimeWorkRequest.Builder(AutomaticSmartDoorWorker.class)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setInputData(dataBuilder.build())
            .build();

        WorkManager.getInstance(context).enqueue(request);
        Log.d(TAG, "Worker queued");
      }


      Log.d(TAG, "Building input data");

    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
      // The exit branch needs no user and stored list, because it only logs each triggering fence.
      Log.d(TAG, "Geofence exited");

      List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
      if (triggeringGeofences == null) {
        Log.e(TAG, "Cannot handle exit event, list of triggering geofences was null");
        return;
      }

      for (Geofence g : triggeringGeofences) {
        EventLog.getInstance(context).logEvent(String.format("Geofence %s exited (radius: %fm)", g.getRequestId(), g.getRadius()), "geofence");
      }
    }
  }
}

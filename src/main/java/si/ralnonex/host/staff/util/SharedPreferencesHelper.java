/*
 * Stores this module's state in one private SharedPreferences file, under three keys. The geofence
 * list is stored as Gson JSON, the current user as UserInfo's own JSON, and the polling type as an
 * enum name. Each method opens the file by name, so no state is held in the class. Writes use
 * apply(), which updates the in-memory copy at once and writes to disk later. A read right after a
 * write in the same process therefore sees the new value.
 */
package si.ralnonex.host.staff.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import si.ralnonex.host.staff.AdcGeofence;
import si.ralnonex.host.staff.GeofencePollingType;
import si.ralnonex.host.staff.UserInfo;

public class SharedPreferencesHelper {

    public static final String ADC_GEOFENCE_SHARED_PREFERENCES_KEY = "adc_geofence_module";
    public static final String GEOFENCE_LIST_KEY = "geofence_list";
    public static final String CURRENT_USER_KEY = "current_user";
    public static final String GEOFENCE_POLLING_TYPE_KEY = "geofence_polling_type";

    public static List<AdcGeofence> getGeofenceList(@NonNull Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(
                ADC_GEOFENCE_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE
        );
        final Gson gson = new Gson();
        String geofenceListJson = preferences.getString(GEOFENCE_LIST_KEY, null);
        // A missing key yields a new, empty, mutable list rather than null.
        if(geofenceListJson == null) {
            return new ArrayList<AdcGeofence>();
        }
        // The anonymous TypeToken subclass keeps the element type AdcGeofence, which a plain class
        // literal would lose to erasure.
        return gson.fromJson(geofenceListJson, new TypeToken<ArrayList<AdcGeofence>>(){}.getType());
    }

    public static void updateGeofenceList(@NonNull Context context, @NonNull List<AdcGeofence> geofences) {
        final SharedPreferences preferences = context.getSharedPreferences(
                ADC_GEOFENCE_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE
        );
        final Gson gson = new Gson();
        // This replaces the whole stored list. Storing an empty list writes "[]", which reads back
        // as an empty list, the same result as after clearGeofenceList.
        preferences.edit().putString(GEOFENCE_LIST_KEY, gson.toJson(geofences)).apply();

    }

    public static void clearGeofenceList(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(
                ADC_GEOFENCE_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE
        );
        // Removing the key makes getGeofenceList take its empty-list branch.
        preferences.edit().remove(GEOFENCE_LIST_KEY).apply();
    }

    public static UserInfo getCurrentUser(@NonNull Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(
                ADC_GEOFENCE_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE
        );
        // When no user has been stored, null is passed to UserInfo.fromJson.
        return UserInfo.fromJson(preferences.getString(CURRENT_USER_KEY, null));
    }

    public static void setCurrentUser(@NonNull Context context, @NonNull UserInfo user) {
        final SharedPreferences preferences = context.getSharedPreferences(
                ADC_GEOFENCE_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE
        );
        preferences.edit().putString(CURRENT_USER_KEY, user.toJson()).apply();
    }

    public static GeofencePollingType getGeofencePollingType(@NonNull Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(
                ADC_GEOFENCE_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE
        );
        // PASSIVE is returned when nothing is stored. valueOf throws IllegalArgumentException if
        // the stored name matches no constant.
        return GeofencePollingType.valueOf(preferences.getString(GEOFENCE_POLLING_TYPE_KEY, GeofencePollingType.PASSIVE.name()));
    }

    public static void setGeofencePollingType(@NonNull Context context, GeofencePollingType type) {
        final SharedPreferences preferences = context.getSharedPreferences(
                ADC_GEOFENCE_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE
        );
        // The type is stored by name(), so renaming an enum constant breaks reading older values.
        // A null type throws NullPointerException.
        preferences.edit().putString(GEOFENCE_POLLING_TYPE_KEY, type.name()).apply();
    }
}

/*
 * Keeps every event as one JSON array under a single preferences key. Each write reads the whole
 * list, appends to it and writes it all back, inside a method synchronized on the instance so that
 * reads and appends through that instance don't interleave. getInstance holds one log per
 * application context and swaps it when a different application context is passed in.
 */
package si.ralnonex.host.staff.event_log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's event log, kept as JSON in its own preferences so that it outlives the process. The
 * modules, receivers and workers all write to it from their own threads.
 */
public class EventLog {
    private static final String TAG = "event-log";
    public static final String EVENT_LOG_SHARED_PREFERENCES_KEY = "adc_event_log";
    public static final String EVENTS_KEY = "events";

    private static EventLog instance = null;
    private final Context mContext;

    private EventLog(Context context) {
        mContext = context;
    }

    public static synchronized EventLog getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // A different application context replaces the instance. Preferences are fetched again on
        // every call, not cached in the instance.
        if (instance == null || instance.mContext != applicationContext) {
            instance = new EventLog(applicationContext);
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(EVENT_LOG_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public synchronized List<Event> getEvents() {
        String eventsJson = getPreferences().getString(EVENTS_KEY, null);
        if (eventsJson == null) {
            // With no stored array yet, the result is an empty, changeable list, which logEvent
            // then appends to.
            return new ArrayList<>();
        }
        return new Gson().fromJson(eventsJson, new TypeToken<ArrayList<Event>>(){}.getType());
    }

    public synchronized void logEvent(Event event) {
        List<Event> events = getEvents();
        events.add(event);
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // getEvents already sees this event.
        getPreferences().edit().putString(EVENTS_KEY, new Gson().toJson(events)).apply();
    }

    public void logEvent(String message, String type) {
        logEvent(message, type, null, null);
    }

    public void logEvent(String message, String type, Map<String, String> data) {
        logEvent(message, type, null, data);
    }

    public void logEvent(String message, String type, Exception exception, Map<String, String> data) {
        Log.d(TAG, String.format("[%s] %s", type, message));
        logEvent(new Event(message, type, exception, data));
    }
}

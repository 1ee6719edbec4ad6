/*
 * Exposes the event log to React Native JavaScript under the module name EventLogModule. getEvents
 * converts every event returned by EventLog with toJsObject and resolves the promise with that
 * array. logEvent parses a JavaScript map into an Event, stores it and resolves with the stored
 * event converted back. In both methods any exception is logged and rejects the promise instead of
 * escaping to the bridge.
 */
package si.ralnonex.host.staff;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.List;

import si.ralnonex.host.staff.event_log.Event;
import si.ralnonex.host.staff.event_log.EventLog;

public class EventLogModule extends ReactContextBaseJavaModule {
    final static String LOG_TAG = "EventLogModule";

    EventLogModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "EventLogModule";
    }

    @ReactMethod
    public void getEvents(Promise promise) {
        try {
            List<Event> events = EventLog.getInstance(getReactApplicationContext()).getEvents();

            WritableArray jsEvents = new WritableNativeArray();

            // An empty log resolves with an empty array, not with null.
            for(Event event : events) {
                jsEvents.pushMap(event.toJsObject());
            }

            promise.resolve(jsEvents);

        } catch(Exception ex) {
            Log.e(LOG_TAG, "Failed to get events", ex);
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void logEvent(ReadableMap event, Promise promise) {
        try {
            Event eventObj = Event.fromJsObject(event);
            EventLog.getInstance(getReactApplicationContext()).logEvent(eventObj);

            // Resolves with the parsed event converted back, not with the map that JavaScript
            // passed in.
            promise.resolve(eventObj.toJsObject());

        } catch(Exception ex) {
            Log.e(LOG_TAG, "Failed to log event", ex);
            promise.reject(ex);
        }
    }
}

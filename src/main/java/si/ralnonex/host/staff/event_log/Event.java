/*
 * Carries one log entry between JS maps, Gson storage and Java callers. The constructor stamps the
 * current time and turns an exception into its toString text. fromJsObject starts from that
 * constructor, then overwrites time, exception and data only when the JS map has them. toJsObject
 * writes back the same keys, leaving out exception and data when they are null.
 */
package si.ralnonex.host.staff.event_log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the event log. fromJsObject and toJsObject use the same keys.
 */
public class Event {
    public static final String kMessageKey = "message";
    public static final String kTypeKey = "type";
    public static final String kTimeKey = "time";
    public static final String kExceptionKey = "exception";
    public static final String kDataKey = "data";

    private String message;
    private String type;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis or supplied by JS.
     */
    private long time;
    private String exception;
    private Map<String, String> data;

    public Event(String message, String type, Exception exception, Map<String, String> data) {
        this.message = message;
        this.type = type;
        this.time = System.currentTimeMillis();
        this.exception = exception != null ? exception.toString() : null;
        // Copied, since callers keep changing the map they pass in.
        this.data = data != null ? new HashMap<>(data) : null;
    }

    /**
     * The message and type are required; a missing time means the event happens now.
     */
    public static Event fromJsObject(ReadableMap jsObject) {
        // Exception and data are passed as null so that the optional keys below can fill them.
        Event event = new Event(jsObject.getString(kMessageKey), jsObject.getString(kTypeKey), null, null);
        if (jsObject.hasKey(kTimeKey)) {
            // JS numbers arrive as doubles; the cast drops any fraction, so 1234.9 becomes 1234.
            event.time = (long) jsObject.getDouble(kTimeKey);
        }
        if (jsObject.hasKey(kExceptionKey)) {
            event.exception = jsObject.getString(kExceptionKey);
        }
        if (jsObject.hasKey(kDataKey)) {
            event.data = new HashMap<>();
            // Each value is turned into text with String.valueOf, so a Double 1.0 becomes "1.0"
            // and a null value becomes "null".
            for (Map.Entry<String, Object> entry : jsObject.getMap(kDataKey).toHashMap().entrySet()) {
                event.data.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return event;
    }

    public WritableMap toJsObject() {
        WritableMap result = new WritableNativeMap();
        result.putString(kMessageKey, message);
        result.putString(kTypeKey, type);
        // The long goes out as a double, which is exact for millisecond counts below 2^53.
        result.putDouble(kTimeKey, time);
        if (exception != null) {
            result.putString(kExceptionKey, exception);
        }
        if (data != null) {
            WritableMap jsData = new WritableNativeMap();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                jsData.putString(entry.getKey(), entry.getValue());
            }
            result.putMap(kDataKey, jsData);
        }
        return result;
    }
}

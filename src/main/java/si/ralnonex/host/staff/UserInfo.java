package si.ralnonex.host.staff;

import com.google.gson.Gson;

/**
 * The user and device that every unlock is signed for, stored as JSON.
 */
public class UserInfo {
    public String userId;
    public String userDeviceId;

    /**
     * Gson writes the public fields and, by default, leaves out fields that are null.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Gives null for null, so callers can tell that no user is stored.
     */
    public static UserInfo fromJson(String json) {
        if (json == null) {
            return null;
        }
        // A field missing from the JSON comes back null.
        return new Gson().fromJson(json, UserInfo.class);
    }
}

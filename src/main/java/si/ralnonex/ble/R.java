package si.ralnonex.ble;

public final class R {
    private R() {
        // Prevent instantiation
    }
}

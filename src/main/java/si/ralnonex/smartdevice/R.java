package si.ralnonex.smartdevice;

public final class R {
    private R() {}
}

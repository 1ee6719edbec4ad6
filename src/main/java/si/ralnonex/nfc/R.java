package si.ralnonex.nfc;

public final class R {
    private R() {}
}

package si.ralnonex.signing;

public final class R {
    private R() {}
}

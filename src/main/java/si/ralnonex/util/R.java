package si.ralnonex.util;

/**
 * util/ Resource class.
 */
public final class R {
    private R() {}
}

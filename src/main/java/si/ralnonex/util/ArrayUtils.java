package si.ralnonex.util;

public class ArrayUtils {
    /**
     * Utility method for creating a copy
     *
     * @param data Byte array that will be copied and returned
     * @return {@code data} copy, never {@code null}
     */
    public static byte[] createCopy(byte[] data) {
        // Null input yields an empty array rather than null, so callers never need a null check.
        if (data == null) return new byte[0];
        byte[] result = new byte[data.length];
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }
}

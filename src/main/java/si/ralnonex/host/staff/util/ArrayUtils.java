/*
 * Copies a byte array into a new array of equal length; null input yields an empty array, never
 * null.
 */
package si.ralnonex.host.staff.util;

public class ArrayUtils {

    public static byte[] createCopy(byte[] from) {
        if(from == null) {
            return new byte[0];
        }

        int fromLen = from.length;
        byte[] copy = new byte[fromLen];
        System.arraycopy(from, 0, copy, 0, fromLen);
        return copy;
    }
}

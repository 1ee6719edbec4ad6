/*
 * Checks how CommandAPDU.parseFrom reads the ISO 7816-4 short and extended forms: where Lc, data
 * and Le sit, and that an Le of zero means the largest length (256 in these cases). Any byte count
 * that does not match the declared lengths must throw IllegalArgumentException.
 */
package si.ralnonex.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandAPDUTest {
    /**
     * Takes ints so that values above 0x7F can be written without byte casts.
     */
    private static byte[] apdu(int... bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) result[i] = (byte) bytes[i];
        return result;
    }

    @Test
    public void shortFormsReadLcAndLe() {
        CommandAPDU header = CommandAPDU.parseFrom(apdu(0x01, 0x00, 0x00, 0x00));
        assertNull(header.getData());
        // A bare four-byte header has no Le, so the maximum response length is 0.
        assertEquals(0, header.getMaxResponseLength());

        // A single short Le of 00 stands for 256.
        assertEquals(256, CommandAPDU.parseFrom(apdu(0x00, 0xB0, 0x00, 0x00, 0x00)).getMaxResponseLength());

        // Lc 02 takes the bytes AA BB, and the trailing 0x10 is Le, which is 16.
        CommandAPDU withLe = CommandAPDU.parseFrom(apdu(0x01, 0x01, 0x00, 0x00, 0x02, 0xAA, 0xBB, 0x10));
        assertFalse(withLe.isExtended());
        assertArrayEquals(apdu(0xAA, 0xBB), withLe.getData());
        assertEquals(0x10, withLe.getMaxResponseLength());
        assertEquals(256, CommandAPDU.parseFrom(apdu(0x01, 0x01, 0x00, 0x00, 0x01, 0xAA, 0x00)).getMaxResponseLength());
    }

    @Test
    public void extendedFormsReadTwoByteLengths() {
        // An extended Le is a 00 marker followed by two bytes: 01 04 gives 0x0104, which is 260.
        assertEquals(260, CommandAPDU.parseFrom(apdu(0x00, 0xB0, 0x00, 0x00, 0x00, 0x01, 0x04)).getMaxResponseLength());

        // The 00 marker, then Lc 00 03, three data bytes, and Le 01 00, which is 256.
        CommandAPDU body = CommandAPDU.parseFrom(apdu(0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x03, 0x01, 0x02, 0x03, 0x01, 0x00));
        assertTrue(body.isExtended());
        assertArrayEquals(apdu(0x01, 0x02, 0x03), body.getData());
        assertEquals(256, body.getMaxResponseLength());
    }

    @Test
    public void lengthsThatDoNotMatchAreRefused() {
        // Respectively: a header under four bytes, Lc 3 with one byte, Lc 1 with two extra bytes,
        // a 00 marker with only one byte after it, and extended Lc 2 with one byte.
        assertThrows(IllegalArgumentException.class, () -> CommandAPDU.parseFrom(apdu(0x01, 0x01, 0x00)));
        assertThrows(IllegalArgumentException.class, () -> CommandAPDU.parseFrom(apdu(0x01, 0x01, 0x00, 0x00, 0x03, 0x01)));
        assertThrows(IllegalArgumentException.class, () -> CommandAPDU.parseFrom(apdu(0x01, 0x01, 0x00, 0x00, 0x01, 0x01, 0x02, 0x03)));
        assertThrows(IllegalArgumentException.class, () -> CommandAPDU.parseFrom(apdu(0x01, 0x01, 0x00, 0x00, 0x00, 0x01)));
        assertThrows(IllegalArgumentException.class, () -> CommandAPDU.parseFrom(apdu(0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x02, 0x01)));
    }
}

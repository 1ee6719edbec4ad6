package si.ralnonex.nfc;

import java.util.Arrays;

/**
 * A command APDU parsed from an array of bytes.
 *
 * The structure of a basic APDU is:
 * CLA  | INS  | P1   | P2   | Body
 * 1 B  | 1 B  | 1 B  | 1 B  | ...
 *
 * The cases handled here are:
 *  - Case 1: CLA | INS | P1 | P2
 *  - Case 2: CLA | INS | P1 | P2 | Le (1 B)
 *  - Case 3: CLA | INS | P1 | P2 | Lc (1 B) | Body
 *  - Case 4: CLA | INS | P1 | P2 | Lc (1 B) | Body | Le (1 B)
 *
 * In the extended forms the byte after P2 is zero and is followed by a 2 byte length,
 * and a trailing Le takes 2 bytes.
 */
public class CommandAPDU {

    /**
     * Parses the given array of bytes into the instruction portion of an APDU.
     */
    public static CommandAPDU parseFrom(byte[] apdu) {
        // Anything shorter than CLA, INS, P1 and P2 cannot be a command, so the header reads below
        // never go out of bounds.
        if (apdu.length < 4) {
            throw new IllegalArgumentException("Too few bytes to be a command APDU");
        }

        CommandAPDU capdu = new CommandAPDU();

        capdu.cla = apdu[0];
        capdu.instruction = apdu[1];
        capdu.parameter1 = apdu[2];
        capdu.parameter2 = apdu[3];
        // check if minimum one it's minimum CASE 1
        if (apdu.length < 5) {
            // Length must be zero, covered in case 1
            capdu.maxResponseLength = 0;
            // Case 1 leaves data null, so callers must check for null before reading the body.
            return capdu;
        }
        // If we have one more byte it's CASE 2
        // data[4] should be interpreted as Le
        if (apdu.length == 5) {
            int le = apdu[4] & 0xff;
            // Convert le to 256 bytes.
            if (le ==0 ) {
                // A short Le of 0x00 stands for 256 bytes, so a 5 byte command such as 00 B0 00 00
                // 00 asks for up to 256 bytes.
                le = 256;
            }

            capdu.maxResponseLength = le;
            return capdu;
        }
        // If data[4] is zero it's an extended APDU.

        capdu.isExtended = apdu[4] == 0;

        // A zero fifth byte is taken as the extended marker whenever more than 5 bytes are
        // present, so a short Case 3 with Lc of zero is parsed as extended.
        if (capdu.isExtended) {
            /* APPLICABLE TO CASE 4 and CASE 2 EXTENDED REQUEST */
            if (apdu.length < 7) {
                throw new IllegalArgumentException(
                        "Invalid APDU expected length more than 7, found " + apdu.length + " bytes");
            }
            //so extended length is next 2 bytes after 5th byte
            byte[] extendedLength = Arrays.copyOfRange(apdu, 5, 7);
            // The two bytes after the marker are big endian, so 00 01 04 gives 260; this value is
            // Le when nothing follows and Lc when a body follows.
            int le = decodeNumberFromBytes(extendedLength);

            if (apdu.length == 7) {
                // This is the Le case, where we have no body
                // An extended Le of 0000 stands for 65536 bytes, as 00 does for 256 in the short form.
                capdu.maxResponseLength = le == 0 ? 65536 : le;
                return capdu;
            }

            // This check keeps the body copy below within the array.
            if (apdu.length < 7 + le) {
                throw new IllegalArgumentException(
                        "Invalid APDU expected length " + (7 + le) + ", found " + apdu.length + " bytes");
            }

            capdu.data = Arrays.copyOfRange(apdu, 7, 7 + le);

            // An extended trailing Le takes two bytes, so the total is 7 + Lc + 2; with Lc 3 that
            // is 12 bytes.
            if (apdu.length == 7 + le + 2) {
                // This is case 4
                byte[] endBytes = Arrays.copyOfRange(apdu, 7 + le, 7 + le + 2);
                // Anything other than 7 + Lc or 7 + Lc + 2 bytes is rejected, so trailing extra
                // bytes are never ignored.
                int extendedLe = decodeNumberFromBytes(endBytes);
                capdu.maxResponseLength = extendedLe == 0 ? 65536 : extendedLe;
            } else if (apdu.length != 7 + le) {
                // Invalid
                throw new IllegalArgumentException(
                        "Invalid APDU length for extended APDU (" + apdu.length + " bytes)");
            }
        } else {// STD APDU Case 3 short and Case 4 short
            // Masking keeps Lc between 0 and 255; without it bytes 0x80 and above would turn
            // negative.
            int le = apdu[4] & 0xff;

            if (apdu.length < 5 + le) {
                throw new IllegalArgumentException(
                        "Invalid APDU expected length " + (5 + le) + ", found " + apdu.length + " bytes");
            }

            capdu.data = Arrays.copyOfRange(apdu, 5, 5 + le);

            // A single trailing byte is the short Le; 0x00 stands for 256 as in Case 2.
            if (apdu.length == 5 + le + 1) {
                // This is case 4
                capdu.maxResponseLength = apdu[5 + le] == 0 ? 256 : apdu[5 + le] & 0xff;
            } else if (apdu.length != 5 + le) {
                // Invalid
                throw new IllegalArgumentException(
                        "Invalid APDU length for APDU (" + apdu.length + " bytes)");
            }
        }

        return capdu;
    }

    /**
     * Decodes an array of bytes as an integer.
     *
     * The bytes are traversed in order and added together such that byte 0 occupies the highest 8 bits of the result,
     * and the last byte (arg.length - 1 index) occupies the lowest 8 bits of the result.
     *
     * The array may not contain more than 4 items.
     */
    public static int decodeNumberFromBytes(byte[] arg) {
        // More than four bytes would shift the first ones out of a 32 bit int.
        if (arg.length > 4) {
            throw new IllegalArgumentException("This function only handles ints");
        }

        int result = 0;

        for (byte b : arg) {
            // The mask stops sign extension, so FF FF gives 65535 rather than -1.
            result = (result << 8) | (b & 0xff);
        }

        return result;
    }

    public String toString() {
        return "CommandAPDU{" +
                "cla=" + cla +
                ", instruction=" + instruction +
                ", parameter1=" + parameter1 +
                ", parameter2=" + parameter2 +
                ", data=" + Arrays.toString(data) +
                ", maxResponseLength=" + maxResponseLength +
                ", isExtended=" + isExtended +
                '}';
    }

    /**
     * The byte that represents the CLA portion of the APDU.
     */
    private byte cla;
    /**
     * The byte that represents the instruction portion of the APDU.
     */
    private byte instruction;
    /**
     * The byte that represents the parameter 1 portion of the APDU.
     */
    private byte parameter1;
    /**
     * The byte that represents the parameter 2 portion of the APDU.
     */
    private byte parameter2;
    /**
     * The data associated with this APDU.
     */
    private byte[] data;
    /**
     * The maximum length of data in an APDU response.  0 when the APDU carries no Le field.
     */
    private int maxResponseLength;
    /**
     * Whether or not the apdu is extended.
     */
    private boolean isExtended;


    public byte getCla() {
        return cla;
    }

    public void setCla(byte cla) {
        this.cla = cla;
    }

    public byte getInstruction() {
        return instruction;
    }

    public void setInstruction(byte instruction) {
        this.instruction = instruction;
    }

    public byte getParameter1() {
        return parameter1;
    }

    public void setParameter1(byte parameter1) {
        this.parameter1 = parameter1;
    }

    public byte getParameter2() {
        return parameter2;
    }

    public void setParameter2(byte parameter2) {
        this.parameter2 = parameter2;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getMaxResponseLength() {
        return maxResponseLength;
    }

    public void setMaxResponseLength(int maxResponseLength) {
        this.maxResponseLength = maxResponseLength;
    }

    public boolean isExtended() {
        return isExtended;
    }

    public void setExtended(boolean extended) {
        isExtended = extended;
    }
}

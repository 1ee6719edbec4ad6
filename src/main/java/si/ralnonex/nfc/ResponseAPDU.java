package si.ralnonex.nfc;

import java.nio.ByteBuffer;

/**
 * Represents an APDU response to a {@link CommandAPDU}.
 *
 * A ResponseAPDU ultimately becomes a byte array in order to be sent out over NFC.
 * The way it gets bytes is through the function getAsBytes(maxLength).
 */
public class ResponseAPDU {
    /**
     * Represents the OK status of {@code 0x9000}.
     */
    public static final short OK_STATUS = (short)0x9000;
    /**
     * Represents a {@code 0x6D00} error, which means a particular instruction is invalid.
     */
    public static final short INVALID_COMMAND_STATUS = (short)0x6D00;
    /**
     * Represents a {@code 0x6400} error, likely occurring on an execution failure.
     */
    public static final short EXECUTION_ERROR_STATUS = (short)0x6400;

    /**
     * The status code for this response APDU.  For example, {@link #OK_STATUS}
     * = {@code 0x9000} signals success.
     */
    private short statusCode = OK_STATUS;

    /**
     * The body of the response APDU.  This precedes the status code in the eventual byte array.
     */
    private byte[] payload = null;

    /**
     * Create a new response APDU with body and status code.
     *
     * @param payload The body of the APDU, in byte form.
     * @param statusCode The status code.
     */
    public ResponseAPDU(byte[] payload, short statusCode) {
        if (payload != null) {
            // The caller's array is copied so later changes to it do not alter this response,
            // though setPayload stores its argument without copying.
            this.payload = payload.clone();
        }
        this.statusCode = statusCode;
    }

    /**
     * Create a new response APDU with no body, and a default OK status code.
     */
    public ResponseAPDU() {
        this(null, OK_STATUS);
    }

    /**
     * Create a new response APDU with body and a default OK status code.
     *
     * @param payload The body of the APDU, in byte form.
     */
    public ResponseAPDU(byte[] payload) {
        this(payload, OK_STATUS);
    }

    /**
     * Create a new response APDU with no body and with a status code.
     *
     * @param statusCode The status code.
     */
    public ResponseAPDU(short statusCode) {
        this(null, statusCode);
    }

    /**
     * Returns the entire APDU response as a byte array.  This represents the entire APDU that will
     * ultimately be sent to an NFC listener.
     *
     * @return The entire APDU as a byte array.
     */
    public byte[] getAsBytes() {
        // Integer.MAX_VALUE means no limit, though the limit is not applied anyway.
        return getAsBytes(Integer.MAX_VALUE);
    }

    /**
     * Returns the entire APDU response as a byte array: the body followed by the 2 byte status code.
     * The maximum length argument is not applied.
     *
     * @param maxLength The maximum length of response bytes to transmit.
     * @return This response as a byte array.
     */
    public byte[] getAsBytes(int maxLength) {
        // Two bytes are always reserved for the status word, so an empty response is exactly the 2
        // status bytes.
        int length = 2;
        if (payload != null) {
            length += payload.length;
        }
        ByteBuffer bb = ByteBuffer.allocate(length);
        if (payload != null && payload.length != 0) {
            bb.put(payload);
        }
        // The status is written big endian after the body, so OK_STATUS becomes 90 00 at the end.
        bb.putShort(statusCode);
        return bb.array();
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public short getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
}

/*
 * Runs the phone side of an NFC exchange. Each received command APDU is parsed, checked and then
 * handled according to the current State, and getNextResponse returns the reply bytes. An auth
 * request (instruction 0x01) stores its body as the controller id, moves to AuthAttempted and
 * answers with a signed unlock request built by SigningService. A later status command
 * (instruction 0x00) whose first data byte means success, try again or failure moves to
 * AuthSuccess, Ready or Error. The state field is all that carries over between calls, so one
 * instance must see the commands in exchange order.
 */
package si.ralnonex.nfc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import si.ralnonex.signing.SigningService;

public class SimpleAuthenticator {
    private final static String TAG = "nfc-simple-authenticator";

    /**
     * AuthSuccess and Error are final states, since getNextResponse answers null in both.
     */
    public enum State {
        Ready,
        AuthAttempted,
        AuthSuccess,
        Error
    }

    private SigningService signingService;
    private String userDeviceId;
    /**
     * Placed first in the signed message; the three-argument constructor sets it to 5000 ms.
     */
    private int unlockDurationMs;
    /**
     * Raw bytes from the auth request body; they must be exactly 16 so that they can be read back
     * as a UUID when signing.
     */
    private byte[] controllerId;
    private State state;
    private String userId;

    public SimpleAuthenticator(SigningService signingService, String userId, String userDeviceId) {
        this(signingService, userId, userDeviceId, 5000);
    }

    public SimpleAuthenticator(
            SigningService signingService,
            String userId,
            String userDeviceId,
            int unlockDurationMs)
    {
        state = State.Ready;
        this.signingService = signingService;
        this.userId = userId;
        this.userDeviceId = userDeviceId;
        this.unlockDurationMs = unlockDurationMs;
    }

    /**
     * Input that cannot be parsed, and any CLA byte other than 0x01, both get a bare 0x6D00 reply
     * before state is checked, so neither changes state. For example, 01 01 00 00 10 followed by
     * 16 bytes parses as case 3 and reaches the Ready handler with a 16 byte body.
     */
    public byte[] getNextResponse(byte[] receivedData) {
        CommandAPDU receivedApdu;
        try {
            receivedApdu = CommandAPDU.parseFrom(receivedData);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse command APDU");
            return new ResponseAPDU(ResponseAPDU.INVALID_COMMAND_STATUS).getAsBytes();
        }

        if (receivedApdu.getCla() != CUSTOM_REQUEST_AUTH_INSTRUCTION) {
            Log.e(TAG, String.format("Unrecognized command received: %s", receivedApdu));
            return new ResponseAPDU(ResponseAPDU.INVALID_COMMAND_STATUS).getAsBytes();
        }

        switch(state) {
            case Ready:
                return handleReady(receivedApdu);
            case AuthAttempted:
                return handleAuthAttempted(receivedApdu);
            case AuthSuccess:
            case Error:
                Log.e(TAG, String.format("Authenticator is in finished state but still receiving data: %s", receivedApdu));
                // Returns null rather than a status word once the exchange is finished.
                return null;
            default:
                return null;
        }
    }

    /**
     * The state moves to AuthAttempted before signing, so a failed signature still leaves
     * AuthAttempted and a resent request is handled there.
     */
    private byte[] handleReady(CommandAPDU apdu) {
        if (apdu.getInstruction() == CUSTOM_REQUEST_AUTH_INSTRUCTION) {
            setControllerId(apdu.getData());
            state = State.AuthAttempted;
            try {
                return new ResponseAPDU(createSignedUnlockRequest()).getAsBytes();
            } catch(Exception e) {
                Log.e(TAG, "Failed to create a signed authentication message", e);
                return new ResponseAPDU(ResponseAPDU.EXECUTION_ERROR_STATUS).getAsBytes();
            }
        } else {
            Log.e(TAG, String.format("Did not expect this command at this stage: %s", apdu));
            return new ResponseAPDU(ResponseAPDU.INVALID_COMMAND_STATUS).getAsBytes();
        }
    }

    /**
     * Takes either a status report or a repeated auth request; a repeated request replaces the
     * controller id and signs again. A status command with no body, or with a first byte other
     * than 0x00, 0x01 or 0x02, falls out of the switch to the 0x6D00 reply and leaves the state
     * unchanged.
     */
    private byte[] handleAuthAttempted(CommandAPDU apdu) {
        if (apdu.getInstruction() == CUSTOM_STATUS_INSTRUCTION) {
            if (apdu.getData() != null && apdu.getData().length > 0) {
                byte responseStatus = apdu.getData()[0];
                switch(responseStatus) {
                    case CUSTOM_STATUS_SUCCESS:
                        state = State.AuthSuccess;
                        return new ResponseAPDU(ResponseAPDU.OK_STATUS).getAsBytes();
                    case CUSTOM_STATUS_TRY_AGAIN:
                        // The reader asks for a new auth request, which Ready accepts.
                        state = State.Ready;
                        return new ResponseAPDU(ResponseAPDU.OK_STATUS).getAsBytes();
                    case CUSTOM_STATUS_FAILURE:
                        state = State.Error;
                        return new ResponseAPDU(ResponseAPDU.OK_STATUS).getAsBytes();
                }
            }
        } else if (apdu.getInstruction() == CUSTOM_REQUEST_AUTH_INSTRUCTION) {
            setControllerId(apdu.getData());
            state = State.AuthAttempted;
            try {
                return new ResponseAPDU(createSignedUnlockRequest()).getAsBytes();
            } catch(Exception e) {
                Log.e(TAG, "Failed to create a signed authentication message", e);
                return new ResponseAPDU(ResponseAPDU.EXECUTION_ERROR_STATUS).getAsBytes();
            }
        }

        Log.e(TAG, String.format("Did not expect this command at this stage: %s", apdu));
        return new ResponseAPDU(ResponseAPDU.INVALID_COMMAND_STATUS).getAsBytes();
    }

    /**
     * Instruction that will be passed to the authenticator when it is trying to authenticate.
     */
    private static final byte CUSTOM_REQUEST_AUTH_INSTRUCTION = 0x01;

    /**
     * A success result instruction was received.
     */
    private static final byte CUSTOM_STATUS_SUCCESS = 0x00;

    /**
     * A try again result instruction was received.
     */
    private static final byte CUSTOM_STATUS_TRY_AGAIN = 0x01;

    /**
     * A failure result instruction was received.
     */
    private static final byte CUSTOM_STATUS_FAILURE = 0x02;

    /**
     * Instruction that will be passed to the authenticator when it is trying to give a more
     * descriptive status of an authentication attempt.
     */
    private static final byte CUSTOM_STATUS_INSTRUCTION = 0x00;

    /**
     * The message is the duration, the current milliseconds, the device id and the controller UUID
     * joined by dots, e.g. "5000.<ms>.<device>.<uuid>", in UTF-8. If the controller id is null or
     * not 16 bytes, the exception reaches the caller's catch, which turns it into 0x6400.
     */
    private byte[] createSignedUnlockRequest() throws Exception {
        long currentTime = System.currentTimeMillis();
        String message = unlockDurationMs + "." + currentTime + "." + userDeviceId + "." + getControllerIdStr();
        return signingService.signMessage(userId, message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first 8 bytes give the high half and the next 8 the low half, read big-endian, which is
     * ByteBuffer's default order.
     */
    public String getControllerIdStr() {
        if (controllerId != null && controllerId.length == 16) {
            ByteBuffer bb = ByteBuffer.wrap(controllerId);
            long high = bb.getLong();
            long low = bb.getLong();
            return new UUID(high, low).toString();
        } else {
            throw new IllegalArgumentException("controllerId is not a valid UUID.");
        }
    }

    public byte[] getControllerId() {
        return controllerId;
    }

    public void setControllerId(byte[] controllerId) {
        this.controllerId = controllerId;
    }
}

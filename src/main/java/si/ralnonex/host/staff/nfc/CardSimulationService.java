/*
 * A host card emulation service answers command APDUs from an NFC reader. A select command gets an
 * immediate success reply. Every other command goes to a SimpleAuthenticator, built on first use
 * from the stored current user and the SigningService instance, and kept for later commands. Any
 * failure in that path becomes an execution-error response, so the reader always receives an
 * answer.
 */
package si.ralnonex.host.staff.nfc;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import si.ralnonex.host.staff.UserInfo;
import si.ralnonex.host.staff.util.SharedPreferencesHelper;
import si.ralnonex.nfc.CommandAPDU;
import si.ralnonex.nfc.ResponseAPDU;
import si.ralnonex.nfc.SimpleAuthenticator;
import si.ralnonex.signing.SigningService;

public class CardSimulationService extends HostApduService {

    private static final String TAG = "nfc-card-sim-service";
    private SimpleAuthenticator simpleAuthenticator = null;

    @Override
    public byte[] processCommandApdu(byte[] commandBytes, Bundle extras) {
        try {
            CommandAPDU command = CommandAPDU.parseFrom(commandBytes);
            // An ISO 7816 SELECT (class 00, instruction A4) is answered with status 90 00 without
            // reading its data.
            if (command.getCla() == (byte) 0x00 && command.getInstruction() == (byte) 0xA4) {
                Log.i(TAG, "Card simulation service selected");
                return new byte[] { (byte) 0x90, (byte) 0x00 };
            }
        } catch (Exception e) {
            // A command that cannot be parsed is not rejected here. Its raw bytes still go to the
            // authenticator below.
            Log.e(TAG, "Suppressing card simulation exception", e);
        }

        try {
            // The authenticator is created once per service instance. onDeactivated leaves it in
            // place, so it is reused in later reader sessions.
            if (simpleAuthenticator == null) {
                UserInfo user = SharedPreferencesHelper.getCurrentUser(
                        getApplicationContext()
                );
                SigningService signingService = SigningService.getInstance();
                simpleAuthenticator = new SimpleAuthenticator(
                        signingService,
                        user.userId,
                        user.userDeviceId
                );
                Log.i(TAG, "Simple authenticator started");
            }

            return simpleAuthenticator.getNextResponse(commandBytes);
        } catch (Exception e) {
            Log.e(TAG, "Simple authenticator failed with exception", e);
            // Failures, including a failed setup, are answered with the execution error status
            // instead of no response.
            return new ResponseAPDU(ResponseAPDU.EXECUTION_ERROR_STATUS).getAsBytes();
        }
    }

    @Override
    public void onDeactivated(int reason) {
        Log.i(TAG, "Card simulation service deactivated");
    }
}

/*
 * Plays an NFC reader against the card-emulation service by passing APDUs straight to
 * processCommandApdu and checking the bytes it returns. A select, then an auth request that
 * carries the controller UUID, yields a UTF-8 dotted message with a Base64 signature after the
 * last dot, followed by the status word 90 00. The signature is checked against the public key
 * kept under the user's alias. Status messages from the reader are answered with 90 00, while
 * another class, or a missing user or key, gives an error word.
 */
package si.ralnonex.host.staff.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;

import keystore.standin.AndroidKeyStoreProvider;
import si.ralnonex.host.staff.UserInfo;
import si.ralnonex.host.staff.util.SharedPreferencesHelper;
import si.ralnonex.signing.SigningService;

@RunWith(RobolectricTestRunner.class)
public class CardSimulationServiceTest {
    /**
     * ISO 7816 SELECT by name: CLA 00, INS A4, P1 04, P2 00, then Lc 07 and the seven
     * application-ID bytes.
     */
    private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x41, 0x44, 0x43, 0x00, 0x00, 0x01 };
    /**
     * Class 01, instruction 00, P1 and P2 zero, Lc 01 and one data byte; only that last byte
     * differs from STATUS_TRY_AGAIN.
     */
    private static final byte[] STATUS_SUCCESS = { 0x01, 0x00, 0x00, 0x00, 0x01, 0x00 };
    private static final byte[] STATUS_TRY_AGAIN = { 0x01, 0x00, 0x00, 0x00, 0x01, 0x01 };
    /**
     * The ISO 7816 status word for normal completion, expected at the end of every successful
     * answer.
     */
    private static final byte[] OK = { (byte) 0x90, 0x00 };
    /**
     * The ISO 7816 execution-error status word, which the service answers when it has no user or
     * no key to sign with.
     */
    private static final byte[] EXECUTION_ERROR = { 0x64, 0x00 };
    /**
     * A fixed controller id that authRequest sends and that must come back as the fourth dotted
     * field of the signed message.
     */
    private static final UUID CONTROLLER = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");

    private CardSimulationService card;

    @Before
    public void setUp() {
        // Security.addProvider leaves an already installed provider of the same name in place and
        // returns -1, so removing it first makes this fresh instance the one that is used.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        // setupService builds the service and runs its onCreate, so it has a context for shared
        // preferences.
        card = Robolectric.setupService(CardSimulationService.class);
    }

    /**
     * The 21 bytes are the header 01 01 00 00 and Lc 0x10, which is 16, followed by the UUID's two
     * longs (16 bytes, big-endian by ByteBuffer default). No Le byte follows, so 5 + 16 = 21.
     */
    private static byte[] authRequest() {
        ByteBuffer apdu = ByteBuffer.allocate(21).put(new byte[] { 0x01, 0x01, 0x00, 0x00, 0x10 });
        return apdu.putLong(CONTROLLER.getMostSignificantBits()).putLong(CONTROLLER.getLeastSignificantBits()).array();
    }

    private void storeUser(String userId) {
        UserInfo user = new UserInfo();
        user.userId = userId;
        user.userDeviceId = "phone-7";
        // Stored on the service's own context, which is where the service reads the current user
        // back.
        SharedPreferencesHelper.setCurrentUser(card, user);
    }

    @Test
    public void readerGetsASignedUnlockMessageForTheStoredUser() throws Exception {
        // Each test uses its own user id, because the in-memory key store keeps keys in a static
        // map across tests.
        storeUser("u-nfc");
        SigningService.getInstance().generateKeyPair("u-nfc");

        assertArrayEquals(OK, card.processCommandApdu(SELECT, null));

        // The answer is the signed text with the two status bytes appended.
        byte[] answer = card.processCommandApdu(authRequest(), null);
        assertArrayEquals(OK, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
        String signed = new String(answer, 0, answer.length - 2, StandardCharsets.UTF_8);
        // The Base64 alphabet has no '.', so the last dot separates the payload from its
        // signature.
        int dot = signed.lastIndexOf('.');
        // The payload fields are "5000", an unchecked second field, the device id and the
        // controller UUID.
        String[] parts = signed.substring(0, dot).split("\\.");
        assertEquals("5000", parts[0]);
        assertEquals("phone-7", parts[2]);
        assertEquals(CONTROLLER.toString(), parts[3]);

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use, and the Android key store is opened with null.
        keyStore.load(null);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(keyStore.getCertificate("user/u-nfc/device-key").getPublicKey());
        verifier.update(signed.substring(0, dot).getBytes(StandardCharsets.UTF_8));
        // The signature covers exactly the payload bytes before the last dot.
        assertTrue(verifier.verify(Base64.decode(signed.substring(dot + 1), Base64.NO_WRAP)));

        assertArrayEquals(OK, card.processCommandApdu(STATUS_SUCCESS, null));
    }

    @Test
    public void aReaderThatAsksToTryAgainGetsANewSignedMessage() throws Exception {
        storeUser("u-nfc-again");
        SigningService.getInstance().generateKeyPair("u-nfc-again");
        // No SELECT is sent first, and this first answer is not checked.
        card.processCommandApdu(authRequest(), null);

        assertArrayEquals(OK, card.processCommandApdu(STATUS_TRY_AGAIN, null));
        byte[] again = card.processCommandApdu(authRequest(), null);
        assertArrayEquals(OK, Arrays.copyOfRange(again, again.length - 2, again.length));
        // Decoding the status bytes along with the text does not affect the prefix check.
        assertTrue(new String(again, StandardCharsets.UTF_8).startsWith("5000."));
        assertArrayEquals(OK, card.processCommandApdu(STATUS_SUCCESS, null));
    }

    @Test
    public void anotherClassIsAnInvalidCommand() {
        storeUser("u-nfc-cla");
        // A four-byte header of class 02 with no body is answered with 6D 00.
        assertArrayEquals(new byte[] { 0x6D, 0x00 }, card.processCommandApdu(new byte[] { 0x02, 0x01, 0x00, 0x00 }, null));
    }

    @Test
    public void withoutAUserOrAKeyTheAnswerIsAnExecutionError() {
        // No user has been stored yet in this test, so the service cannot sign.
        assertArrayEquals(EXECUTION_ERROR, card.processCommandApdu(authRequest(), null));

        // A second service is used with a user whose key was never generated, so the missing key
        // alone causes the error.
        CardSimulationService keyless = Robolectric.setupService(CardSimulationService.class);
        storeUser("u-nfc-keyless");
        assertArrayEquals(EXECUTION_ERROR, keyless.processCommandApdu(authRequest(), null));
    }
}

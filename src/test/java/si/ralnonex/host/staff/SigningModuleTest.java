/*
 * Checks SigningModule's key pairs, kept per user id: hasKeyPair is false before generateKeyPair
 * and after deleteKeyPair, the returned public key verifies what signPlaceUnlockRequest signs, and
 * signing with no key is refused.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigningModuleTest {
    private SigningModule signing;

    @Before
    public void setUp() {
        Host.boot();
        signing = Host.module(SigningModule.class);
    }


    @Test
    public void keyPairLivesFromGenerateToDeleteAndSignsUnlockRequests() throws Exception {
        assertEquals(false, Host.call(a -> signing.hasKeyPair("u-sign", a)).value());

        String publicKey = (String) Host.call(a -> signing.generateKeyPair("u-sign", a)).value();
        assertEquals(true, Host.call(a -> signing.hasKeyPair("u-sign", a)).value());

        String signed = (String) Host.call(a -> signing.signPlaceUnlockRequest("u-sign", "device-1", "place-9", a)).value();
        // The signed message is a timestamp, the device id and the place id joined by dots;
        // verifiedMessage checks and strips the signature first.
        String[] parts = Host.verifiedMessage(signed, publicKey).split("\\.");
        assertEquals(3, parts.length);
        // Only that the timestamp is positive is checked, not any particular clock value.
        assertTrue(Long.parseLong(parts[0]) > 0);
        assertEquals("device-1", parts[1]);
        assertEquals("place-9", parts[2]);

        assertEquals(true, Host.call(a -> signing.deleteKeyPair("u-sign", a)).value());
        assertEquals(false, Host.call(a -> signing.hasKeyPair("u-sign", a)).value());
    }

    @Test
    public void signingWithoutAKeyRejects() {
        // Only that some error comes back is checked, not its text.
        assertNotNull(Host.call(a -> signing.signPlaceUnlockRequest("u-nokey", "device-1", "place-9", a)).error());
    }
}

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

    private Host.Answer call(java.util.function.Consumer<Host.Answer> method) {
        Host.Answer answer = new Host.Answer();
        method.accept(answer);
        return answer;
    }

    @Test
    public void keyPairLivesFromGenerateToDeleteAndSignsUnlockRequests() throws Exception {
        assertEquals(false, call(a -> signing.hasKeyPair("u-sign", a)).value());

        String publicKey = (String) call(a -> signing.generateKeyPair("u-sign", a)).value();
        assertEquals(true, call(a -> signing.hasKeyPair("u-sign", a)).value());

        String signed = (String) call(a -> signing.signPlaceUnlockRequest("u-sign", "device-1", "place-9", a)).value();
        String[] parts = Host.verifiedMessage(signed, publicKey).split("\\.");
        assertEquals(3, parts.length);
        assertTrue(Long.parseLong(parts[0]) > 0);
        assertEquals("device-1", parts[1]);
        assertEquals("place-9", parts[2]);

        assertEquals(true, call(a -> signing.deleteKeyPair("u-sign", a)).value());
        assertEquals(false, call(a -> signing.hasKeyPair("u-sign", a)).value());
    }

    @Test
    public void signingWithoutAKeyRejects() {
        assertNotNull(call(a -> signing.signPlaceUnlockRequest("u-nokey", "device-1", "place-9", a)).error());
    }
}

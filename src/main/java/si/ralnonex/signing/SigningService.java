/*
 * Keeps one EC P-256 signing key per user in the Android Keystore, under the alias
 * "user/<userId>/device-key", and signs data with it using SHA256withECDSA. Each call opens the
 * keystore again through getKeyStore, so no fields hold key material, and the private key is used
 * only through Signature. A key must first be created with generateKeyPair before either sign
 * method can succeed.
 */
package si.ralnonex.signing;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/**
 * Manages keys and ECDSA signing (SHA256withECDSA).
 */
public class SigningService {
    private final static String TAG = "signing-service";

    /**
     * Created on first use; it holds no per-user state, so one instance serves every user.
     */
    static SigningService instance = null;
    public static SigningService getInstance() {
        if (instance == null) {
            instance = new SigningService();
        }
        return instance;
    }

    public boolean hasKeyPair(String userId) throws Exception {
        // getEntry returns null when the alias has no entry.
        return getKeyEntry(userId) != null;
    }

    public KeyPair generateKeyPair(String userId) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // The key may only sign and only with SHA-256 digests, which matches what both sign
        // methods ask for.
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
                keyAlias(userId), KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("prime256v1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();
        kpg.initialize(keySpec);
        return kpg.generateKeyPair();
    }

    public void deleteKeyPair(String userId) throws Exception {
        KeyStore keyStore = getKeyStore();
        keyStore.deleteEntry(keyAlias(userId));
    }

    /**
     * Builds "time.device.place" from the current milliseconds, then returns it with a dot and the
     * Base64 signature appended.
     */
    public String signPlaceUnlockRequest(String userId, String userDeviceId, String placeId) throws Exception {
        long currentTime = System.currentTimeMillis();
        return signPlaceUnlockRequest(userId, currentTime + "." + userDeviceId + "." + placeId);
    }

    public String signPlaceUnlockRequest(String userId, String data) throws Exception {
        KeyStore.Entry entry = null;
        try {
            entry = getKeyEntry(userId);
        } catch (Exception e) {
            Log.e(TAG, "Error loading key entry", e);
            throw e;
        }

        String signatureAsBase64 = null;
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            // If the user has no key, entry is null and this line throws NullPointerException,
            // which is logged and rethrown.
            s.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
            s.update(data.getBytes());
            byte[] signature = s.sign();
            signatureAsBase64 = Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Error generating signature digest", e);
            throw e;
        }

        return data + "." + signatureAsBase64;
    }

    /**
     * Byte form of the same scheme. The result is the message bytes, one '.' byte, then the Base64
     * signature as bytes with no line breaks (NO_WRAP), so its length is message.length + 1 + the
     * length of the signature text.
     */
    public byte[] signMessage(String userId, byte[] message) throws Exception {
        KeyStore.Entry entry = null;
        try {
            entry = getKeyEntry(userId);
        } catch (Exception e) {
            Log.e(TAG, "Error loading key entry", e);
            throw e;
        }

        String signatureAsBase64 = null;
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
            s.update(message);
            byte[] signatureBytes = s.sign();
            signatureAsBase64 = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Error generating signature digest", e);
            throw e;
        }

        byte[] signatureAsBase64Bytes = signatureAsBase64.getBytes();
        byte[] messageParts = new byte[message.length + 1 + signatureAsBase64Bytes.length];

        System.arraycopy(message, 0, messageParts, 0, message.length);
        messageParts[message.length] = (byte)'.';
        System.arraycopy(signatureAsBase64Bytes, 0, messageParts, message.length + 1, signatureAsBase64Bytes.length);
        return messageParts;
    }

    private String keyAlias(String userId) {
        return "user/" + userId + "/device-key";
    }

    private KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded with a null parameter before any entry can be read
        // or deleted.
        keyStore.load(null);
        return keyStore;
    }

    private KeyStore.Entry getKeyEntry(String userId) throws Exception {
        KeyStore keyStore = getKeyStore();
        return keyStore.getEntry(keyAlias(userId), null);
    }
}

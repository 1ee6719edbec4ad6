/*
 * Stand-in for the Android key store, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with a KeyStore and an "EC" KeyPairGenerator that takes a KeyGenParameterSpec.
 * Keys are real EC keys from the JDK, kept in memory. Tests and the example install it with
 * Security.addProvider, as Android installs its own.
 */
package keystore.standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidKeyStoreProvider extends java.security.Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * The keys live only in this static map, shared by every provider and store instance, and are
     * lost when the process ends, unlike Android, which keeps them across restarts.
     */
    private static final Map<String, KeyPair> sKeys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** The certificate Android makes for a generated key: here it only carries the public key. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // Returns the public key's encoding rather than the self-signed X.509 certificate that
            // Android makes.
            return mPublicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            // Certificate checks throw here, whereas a real certificate can be verified.
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "Certificate for " + mPublicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return mPublicKey;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec mSpec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Only KeyGenParameterSpec is supported");
            }
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = mSpec.getAlgorithmParameterSpec();
                // The JDK knows P-256 as secp256r1, Android also as prime256v1.
                if (curve instanceof ECGenParameterSpec && ((ECGenParameterSpec) curve).getName().equals("prime256v1")) {
                    curve = new ECGenParameterSpec("secp256r1");
                }
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair keyPair = generator.generateKeyPair();
                // Only the alias and curve are read from the spec, so purposes, digests and
                // authentication rules are neither kept nor enforced, unlike Android.
                sKeys.put(mSpec.getKeystoreAlias(), keyPair);
                return keyPair;
            } catch (Exception e) {
                throw new IllegalStateException("Failed to generate key pair", e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            KeyPair keyPair = sKeys.get(alias);
            if (keyPair == null) return null;
            return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[] { new PublicKeyCertificate(keyPair.getPublic()) });
        }

        @Override
        public void engineDeleteEntry(String alias) {
            sKeys.remove(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return sKeys.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(sKeys.keySet());
        }

        @Override
        public int engineSize() {
            return sKeys.size();
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair keyPair = sKeys.get(alias);
            // A JDK private key whose getEncoded gives its bytes, where Android's key store key
            // returns null.
            return keyPair == null ? null : keyPair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] { certificate };
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair keyPair = sKeys.get(alias);
            return keyPair == null ? null : new PublicKeyCertificate(keyPair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Android gives the date the key was made.
            return null;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return sKeys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Android accepts imported keys, but this store throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The Android key store is opened with load(null): there is nothing to read.
        }
    }
}

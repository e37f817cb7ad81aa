// Stand-in for the AES KeyGenerator of the Android Keystore provider (not the platform code),
// written from the calls androidx.security and Tink make: it takes a KeyGenParameterSpec,
// makes a random AES key of the requested size and stores it under the spec's alias.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class AesKeyGeneratorSpi extends KeyGeneratorSpi {

    private static final int DEFAULT_KEY_SIZE = 128;

    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
        throw new IllegalStateException("a KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new InvalidParameterException("a KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("expected a KeyGenParameterSpec, got " + params);
        }
        KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
        int size = keySpec.getKeySize() < 0 ? DEFAULT_KEY_SIZE : keySpec.getKeySize();
        if (size != 128 && size != 192 && size != 256) {
            throw new InvalidAlgorithmParameterException("unsupported AES key size: " + size);
        }
        if (keySpec.getKeystoreAlias() == null || keySpec.getKeystoreAlias().isEmpty()) {
            throw new InvalidAlgorithmParameterException("the spec has no alias");
        }
        this.spec = keySpec;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null) throw new IllegalStateException("not initialized");
        int size = spec.getKeySize() < 0 ? DEFAULT_KEY_SIZE : spec.getKeySize();
        byte[] material = new byte[size / 8];
        random.nextBytes(material);
        // The platform generator returns a key whose material stays inside the keystore, so its
        // getEncoded gives null; this stub returns a SecretKeySpec whose raw bytes anyone holding
        // the key can read.
        SecretKey key = new SecretKeySpec(material, "AES");
        AndroidKeyStoreProvider.KEYS.put(spec.getKeystoreAlias(), new AndroidKeyStoreProvider.StoredKey(key));
        return key;
    }
}

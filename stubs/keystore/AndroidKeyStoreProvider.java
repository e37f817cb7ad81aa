// Stand-in for the Android Keystore JCA provider "AndroidKeyStore" (not the platform code and
// not its source), written from the calls this app and its libraries (androidx.security
// MasterKeys / EncryptedSharedPreferences, Tink's Android keystore client) make to it.
// Keys live only in memory, in plain SecretKeySpec form, so the platform's ciphers accept them.
package keystore;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The secret keys of the in-memory keystore, by alias. */
    static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();

    private static final long serialVersionUID = 1L;

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        // Only these two services exist; the platform provider also offers HMAC and key-pair
        // generators.
        putService(new Service(this, "KeyStore", NAME, InMemoryKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new InMemoryKeyStoreSpi();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AesKeyGeneratorSpi();
            }
        });
    }

    /**
     * Registers the provider unless this very provider class is already registered. A provider
     * of the same name left by another class loader (an earlier Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing instanceof AndroidKeyStoreProvider) return;
        if (existing != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static final class StoredKey {
        final SecretKey key;
        final java.util.Date created = new java.util.Date();

        StoredKey(SecretKey key) {
            this.key = key;
        }
    }
}

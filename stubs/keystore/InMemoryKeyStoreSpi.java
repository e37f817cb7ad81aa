// Stand-in for the KeyStore half of the Android Keystore provider (not the platform code),
// written from the calls androidx.security and Tink make: it keeps secret keys in memory only.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import javax.crypto.SecretKey;

final class InMemoryKeyStoreSpi extends KeyStoreSpi {

    @Override
    public Key engineGetKey(String alias, char[] password) {
        AndroidKeyStoreProvider.StoredKey stored = AndroidKeyStoreProvider.KEYS.get(alias);
        return stored == null ? null : stored.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        AndroidKeyStoreProvider.StoredKey stored = AndroidKeyStoreProvider.KEYS.get(alias);
        return stored == null ? null : new Date(stored.created.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // Unlike the platform keystore, which refuses a non-empty password and also stores private
        // keys with their certificate chain, this stub ignores the password and keeps secret keys
        // only.
        if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys are kept");
        AndroidKeyStoreProvider.KEYS.put(alias, new AndroidKeyStoreProvider.StoredKey((SecretKey) key));
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("encoded key entries are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // The platform keystore can hold trusted-certificate entries; this stub refuses them.
        throw new KeyStoreException("certificate entries are not supported");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        AndroidKeyStoreProvider.KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<>(AndroidKeyStoreProvider.KEYS.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return AndroidKeyStoreProvider.KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return AndroidKeyStoreProvider.KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return AndroidKeyStoreProvider.KEYS.containsKey(alias);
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
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("the Android keystore cannot be written to a stream");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        // Nothing to load: the keys are already in memory.
    }
}

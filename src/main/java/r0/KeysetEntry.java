/*
 * Immutable description of one key in a keyset: its status, numeric id, type and prefix. It offers
 * value equality, a matching hash, and a readable string form.
 */
package r0;

import com.google.crypto.tink.KeyStatus;

import java.util.Objects;

public final class KeysetEntry {
    public final KeyStatus status;
    public final int keyId;
    public final String keyType;
    public final String keyPrefix;

    public KeysetEntry(KeyStatus status, int keyId, String keyType, String keyPrefix) {
        this.status = status;
        this.keyId = keyId;
        this.keyType = keyType;
        this.keyPrefix = keyPrefix;
    }

    @Override
    public final boolean equals(Object other) {
        // Null and any object that is not a KeysetEntry compare unequal; because the class is
        // final, no subclass can break symmetry.
        if (!(other instanceof KeysetEntry)) {
            return false;
        }
        KeysetEntry info = (KeysetEntry)other;
        // Status is compared by reference, while keyType and keyPrefix are dereferenced here, so
        // entries compared this way need non-null strings.
        return status == info.status &&
                keyId == info.keyId &&
                keyType.equals(info.keyType) &&
                keyPrefix.equals(info.keyPrefix);
    }

    @Override
    public final int hashCode() {
        // Objects.hash covers the same four fields that equals checks, so equal entries hash
        // alike.
        return Objects.hash(status, keyId, keyType, keyPrefix);
    }

    @Override
    public final String toString() {
        return "(status=" + status + ", keyId=" + keyId + ", keyType='" + keyType + "', keyPrefix='" + keyPrefix + "')";
    }
}

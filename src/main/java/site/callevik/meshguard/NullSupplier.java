package site.callevik.meshguard;

import R0.a_2;

/**
 * Shared supplier that always returns null.
 */
public final class NullSupplier implements a_2 {
    public static final NullSupplier instance = new NullSupplier();

    @Override
    public Object a() {
        return null;
    }
}

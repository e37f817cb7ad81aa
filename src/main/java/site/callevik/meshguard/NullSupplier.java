/*
 * Stateless no-argument function that returns null; a single shared instance is exposed as a
 * static field.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

public final class NullSupplier implements Function0 {
    public static final NullSupplier instance = new NullSupplier();

    @Override
    public Object invoke() {
        return null;
    }
}

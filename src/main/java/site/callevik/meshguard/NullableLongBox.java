/*
 * Mutable cell for a boxed Long; its value starts as null.
 */
package site.callevik.meshguard;

public final class NullableLongBox {
    public Long value;
}

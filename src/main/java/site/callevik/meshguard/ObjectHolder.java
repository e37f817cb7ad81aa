/*
 * Mutable cell for any object reference; its value starts as null.
 */
package site.callevik.meshguard;

public final class ObjectHolder {
    public Object value;
}

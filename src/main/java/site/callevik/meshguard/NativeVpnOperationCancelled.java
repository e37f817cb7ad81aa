/*
 * Unchecked exception that carries no message or cause of its own.
 */
package site.callevik.meshguard;

public final class NativeVpnOperationCancelled extends RuntimeException {
}

/*
 * Argument error with a fixed message asking the user to pick an installed application.
 */
package site.callevik.meshguard;

public final class NativeVpnSplitTunnelRejected extends IllegalArgumentException {
    public NativeVpnSplitTunnelRejected() {
        super("Select an installed application");
    }
}

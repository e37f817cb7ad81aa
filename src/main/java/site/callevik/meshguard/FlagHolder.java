package site.callevik.meshguard;

/**
 * Pairs an accepted command with a mutable flag.
 */
public final class FlagHolder {
    public final NativeVpnAcceptedCommand state;
    public boolean flag;

    public FlagHolder(NativeVpnAcceptedCommand state) {
        this.state = state;
    }
}

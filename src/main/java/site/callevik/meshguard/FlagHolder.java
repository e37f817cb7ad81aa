/*
 * Mutable flag, false at first, attached to one native command request.
 */
package site.callevik.meshguard;

public final class FlagHolder {
    public final NativeCommandRequest state;
    public boolean flag;

    public FlagHolder(NativeCommandRequest state) {
        this.state = state;
    }
}

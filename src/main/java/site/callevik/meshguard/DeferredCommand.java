/*
 * Value pair of a VPN command and the supplier that replays its start later; two deferrals are
 * equal when both parts are equal.
 */
package site.callevik.meshguard;

public final class DeferredCommand {
    public final NativeVpnCommand command;
    public final ServiceIntentSupplier replay;

    public DeferredCommand(NativeVpnCommand command, ServiceIntentSupplier replay) {
        this.command = command;
        this.replay = replay;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeferredCommand)) {
            return false;
        }
        DeferredCommand o = (DeferredCommand) other;
        // Both fields are dereferenced, so neither may be null; ServiceIntentSupplier does not
        // override equals, so replay matches only the very same instance.
        return this.command.equals(o.command) && this.replay.equals(o.replay);
    }

    @Override
    public int hashCode() {
        return 31 * this.command.hashCode() + this.replay.hashCode();
    }

    @Override
    public String toString() {
        return "Deferred(command=" + command + ", replay=" + replay + ")";
    }
}

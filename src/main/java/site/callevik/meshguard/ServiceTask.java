/*
 * Runnable bound to one native VPN command. Kind 0 aborts it through the service, and any other
 * kind completes it through the plugin.
 */
package site.callevik.meshguard;

public final class ServiceTask implements Runnable {
    public final NativeVpnCommand command;
    public final int kind;

    public ServiceTask(NativeVpnCommand command, int kind) {
        this.command = command;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MeshGuardVpnService.abortCommand(command);
                return;
            }
            default: {
                VpnPlugin.completeCommand(command);
                return;
            }
        }
    }
}

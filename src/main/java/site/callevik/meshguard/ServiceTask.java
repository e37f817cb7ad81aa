package site.callevik.meshguard;

/**
 * Kind 0 aborts the command; any other kind completes it in the plugin.
 */
public final class ServiceTask implements Runnable {
    public final NativeVpnCommand service;
    public final int kind;

    public ServiceTask(NativeVpnCommand service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MeshGuardVpnService.abortCommand(service);
                return;
            }
            default: {
                VpnPlugin.completeCommand(service);
                return;
            }
        }
    }
}

/*
 * Runnable bound to one VPN service. Kind 0 runs retirement cleanup, and any other kind makes the
 * service stop itself through stopSelfAction.
 */
package site.callevik.meshguard;

public final class ServiceRunnable implements Runnable {
    public final MeshGuardVpnService service;
    public final int kind;

    public ServiceRunnable(MeshGuardVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MeshGuardVpnService.runRetirementCleanup(service);
                return;
            }
            default: {
                MeshGuardVpnService.stopSelfAction(service);
                return;
            }
        }
    }
}

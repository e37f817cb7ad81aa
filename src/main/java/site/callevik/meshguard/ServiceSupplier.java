/*
 * No-argument function bound to one service. Kind 0 runs initXrayAction, and any other kind runs
 * closeOwnedTuns; the result of either call is returned unchanged.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

public final class ServiceSupplier implements Function0 {
    public final MeshGuardVpnService service;
    public final int kind;

    public ServiceSupplier(MeshGuardVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                return MeshGuardVpnService.initXrayAction(service);
            }
            default: {
                return MeshGuardVpnService.closeOwnedTuns(service);
            }
        }
    }
}

/*
 * One-argument function bound to a VPN service and a config string. The argument must be a
 * NativeVpnOperation, and the result is whatever the chosen service routine returns.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function1;

/**
 * Routes an operation for the stored config to one of four start paths chosen by kind.
 */
public final class ServiceCallback implements Function1 {
    public final MeshGuardVpnService service;
    public final String config;
    public final int kind;

    public ServiceCallback(MeshGuardVpnService service, String config, int kind) {
        this.service = service;
        this.config = config;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object operation) {
        // Kind 0 goes to startAwgAction, 1 to startVpnAction and 2 to hotSwapOrStart; any other
        // value falls to startVpnDirect, so an unexpected kind starts directly instead of failing.
        switch (kind) {
            case 0: {
                return MeshGuardVpnService.startAwgAction(
                        this.service, config, (NativeVpnOperation) operation
                );
            }
            case 1: {
                return MeshGuardVpnService.startVpnAction(
                        this.service, config, (NativeVpnOperation) operation
                );
            }
            case 2: {
                return MeshGuardVpnService.hotSwapOrStart(
                        this.service, config, (NativeVpnOperation) operation
                );
            }
            default: {
                return MeshGuardVpnService.startVpnDirect(
                        this.service, config, (NativeVpnOperation) operation
                );
            }
        }
    }
}

package site.callevik.meshguard;

import kotlin.jvm.functions.Function1;

/**
 * Routes an operation for the stored address to one of four start paths chosen by kind.
 */
public final class ServiceCallback implements Function1 {
    public final MeshGuardVpnService service;
    public final String address;
    public final int kind;

    public ServiceCallback(MeshGuardVpnService service, String address, int kind) {
        this.service = service;
        this.address = address;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object options) {
        switch (kind) {
            case 0: {
                String address = this.address;
                NativeVpnOperation operation = (NativeVpnOperation) options;
                // Kind 0 is the AWG start path.
                return MeshGuardVpnService.startAwgAction(
                        this.service, address, operation
                );
            }
            case 1: {
                String address = this.address;
                NativeVpnOperation operation = (NativeVpnOperation) options;
                // Kind 1 is the normal VPN start.
                return MeshGuardVpnService.startVpnAction(
                        this.service, address, operation
                );
            }
            case 2: {
                String address = this.address;
                NativeVpnOperation operation = (NativeVpnOperation) options;
                // Kind 2 tries a hot swap and otherwise starts.
                return MeshGuardVpnService.hotSwapOrStart(
                        this.service, address, operation
                );
            }
            default: {
                String address = this.address;
                NativeVpnOperation operation = (NativeVpnOperation) options;
                // Any other kind starts directly.
                return MeshGuardVpnService.startVpnDirect(
                        this.service, address, operation
                );
            }
        }
    }
}

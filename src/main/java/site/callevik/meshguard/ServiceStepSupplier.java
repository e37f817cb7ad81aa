package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

/**
 * Applies an operation result: kind 0 restarts, kind 1 starts, and any other kind hot-swaps.
 */
public final class ServiceStepSupplier implements Function0 {
    public final MeshGuardVpnService service;
    public final String address;
    public final PreparedProbeConfig config;
    public final NativeVpnOperation options;
    public final Function0 fallback;
    public final int kind;

    /**
     * All five collaborators go unchanged to the chosen static result handler.
     */
    public ServiceStepSupplier(
            MeshGuardVpnService service,
            String address,
            PreparedProbeConfig config,
            NativeVpnOperation options,
            Function0 fallback,
            int kind
    ) {
        this.service = service;
        this.address = address;
        this.config = config;
        this.options = options;
        this.fallback = fallback;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                // Restart path; the fallback is passed on for the handler to use.
                return MeshGuardVpnService.applyRestartResult(
                        service, address, config, options, fallback
                );
            }
            case 1: {
                return MeshGuardVpnService.applyStartResult(
                        service, address, config, options, fallback
                );
            }
            default: {
                // Default covers hot-swap, so an unexpected kind falls through to it.
                return MeshGuardVpnService.applyHotSwapResult(
                        service, address, config, options, fallback
                );
            }
        }
    }
}

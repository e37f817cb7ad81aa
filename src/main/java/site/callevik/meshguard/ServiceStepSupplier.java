package site.callevik.meshguard;

import R0.a_2;

/**
 * Applies an operation result: kind 0 restarts, kind 1 starts, and any other kind hot-swaps.
 */
public final class ServiceStepSupplier implements a_2 {
    public final MeshGuardVpnService service;
    public final String address;
    public final PreparedProbeConfig config;
    public final NativeVpnOperation options;
    public final a_2 fallback;
    public final int kind;

    /**
     * All five collaborators go unchanged to the chosen static result handler.
     */
    public ServiceStepSupplier(
            MeshGuardVpnService service,
            String address,
            PreparedProbeConfig config,
            NativeVpnOperation options,
            a_2 fallback,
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
    public Object a() {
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

/*
 * No-argument function that applies the outcome of a restart, start or hot swap. It passes the
 * service, config, prepared probe config, operation and config-commit function to the matching
 * handler.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

public final class ServiceStepSupplier implements Function0 {
    public final MeshGuardVpnService service;
    public final String config;
    public final PreparedProbeConfig probe;
    public final NativeVpnOperation operation;
    public final Function0 commitConfig;
    public final int kind;

    /**
     * The fields are stored as given, with no null checks; kind comes last and is the only value
     * that selects behaviour.
     */
    public ServiceStepSupplier(
            MeshGuardVpnService service,
            String config,
            PreparedProbeConfig probe,
            NativeVpnOperation operation,
            Function0 commitConfig,
            int kind
    ) {
        this.service = service;
        this.config = config;
        this.probe = probe;
        this.operation = operation;
        this.commitConfig = commitConfig;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Kind 0 goes to the restart handler, 1 to the start handler and any other value to the
        // hot-swap handler. All three receive the same five arguments in the same order.
        switch (kind) {
            case 0: {
                // Restart path; the config commit is passed on for the handler to use.
                return MeshGuardVpnService.applyRestartResult(
                        service, config, probe, operation, commitConfig
                );
            }
            case 1: {
                return MeshGuardVpnService.applyStartResult(
                        service, config, probe, operation, commitConfig
                );
            }
            default: {
                return MeshGuardVpnService.applyHotSwapResult(
                        service, config, probe, operation, commitConfig
                );
            }
        }
    }
}

package site.callevik.meshguard;

/**
 * Runnable with two uses: kind 0 runs native recovery and kind 1 reports an error to a sink.
 */
public final class DelayedTask implements Runnable {
    public final Object target;
    public final Object arg;
    public final Object payload;
    public final String message;
    public final int kind;

    public DelayedTask(MeshGuardVpnService service, NativeVpnOperation operation, String reason, NativeProbeWatchdogContext route) {
        this.target = service;
        this.arg = operation;
        this.message = reason;
        this.payload = route;
        this.kind = 0;
    }

    /**
     * In this constructor the action becomes the error code and the message the error text.
     */
    public DelayedTask(w0.b_2 sink, String action, String message, Object details) {
        this.target = sink;
        this.message = action;
        this.arg = message;
        this.payload = details;
        this.kind = 1;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MeshGuardVpnService.runNativeRecovery(
                        (MeshGuardVpnService) target,
                        (NativeVpnOperation) arg,
                        message,
                        (NativeProbeWatchdogContext) payload
                );
                return;
            }
            default: {
                ((w0.b_2) target).a.error(message, (String) arg, payload);
                return;
            }
        }
    }
}

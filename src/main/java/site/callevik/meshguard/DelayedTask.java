/*
 * Runnable that either runs native recovery on a VPN service or fails a pending reply with an
 * error; the constructor used fixes the kind.
 */
package site.callevik.meshguard;

import replies.PendingReply;

public final class DelayedTask implements Runnable {
    public final Object target;
    public final Object arg;
    public final Object payload;
    public final String message;
    public final int kind;

    /**
     * Kind 0 runs recovery for the given operation, config snapshot and watchdog context. The
     * shared fields mean different things per kind, and the casts in run rely on that.
     */
    public DelayedTask(MeshGuardVpnService service, NativeVpnOperation operation, String configSnapshot, NativeProbeWatchdogContext watchdog) {
        this.target = service;
        this.arg = operation;
        this.message = configSnapshot;
        this.payload = watchdog;
        this.kind = 0;
    }

    /**
     * In this constructor the message field holds the error code and arg the error text.
     */
    public DelayedTask(PendingReply reply, String errorCode, String errorMessage, Object errorDetails) {
        // Kind 1 stores the reply as target and the error details as payload, which may be any
        // object.
        this.target = reply;
        this.message = errorCode;
        this.arg = errorMessage;
        this.payload = errorDetails;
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
            // Completes the reply's result with the code, then the message text, then the details.
            default: {
                ((PendingReply) target).result.error(message, (String) arg, payload);
                return;
            }
        }
    }
}

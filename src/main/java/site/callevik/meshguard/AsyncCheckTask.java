package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

/**
 * Runs a proxy TLS probe and then reports it together with the state check's result.
 */
public final class AsyncCheckTask implements Runnable {
    public final Function0 isProbeCurrent;
    public final boolean requireTransfer;
    public final ResultCallback callback;

    public AsyncCheckTask(Function0 isProbeCurrent, boolean requireTransfer, ResultCallback callback) {
        this.isProbeCurrent = isProbeCurrent;
        this.requireTransfer = requireTransfer;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean passed;
        try {
            passed = TlsProbe.probeThroughProxy(isProbeCurrent, requireTransfer);
        } catch (Exception unused) {
            passed = false;
        }
        // Cleared before the callback so that a new probe can begin from inside it.
        TlsProbe.platformProbeActive.set(false);
        // The check is evaluated only when the probe passed; it must return a Boolean.
        callback.onResult(passed && ((Boolean) isProbeCurrent.invoke()).booleanValue());
    }
}

package site.callevik.meshguard;

import R0.a_2;

/**
 * Runs a proxy TLS probe and then reports it together with the command's own result.
 */
public final class AsyncCheckTask implements Runnable {
    public final a_2 command;
    public final boolean checkOnly;
    public final ResultCallback callback;

    public AsyncCheckTask(a_2 command, boolean checkOnly, ResultCallback callback) {
        this.command = command;
        this.checkOnly = checkOnly;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean passed;
        try {
            passed = TlsProbe.probeThroughProxy(command, checkOnly);
        } catch (Exception unused) {
            passed = false;
        }
        // Cleared before the callback so that a new probe can begin from inside it.
        TlsProbe.active.set(false);
        // The command is evaluated only when the probe passed; this cast requires the command to
        // be that type.
        callback.c(passed && ((Boolean) ((VpnPlugin$onMethodCall$2) command).a()).booleanValue());
    }
}

package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

/**
 * Runs a proxy TLS probe and then reports it together with the command's own result.
 */
public final class AsyncCheckTask implements Runnable {
    public final Function0 command;
    public final boolean checkOnly;
    public final ResultCallback callback;

    public AsyncCheckTask(Function0 command, boolean checkOnly, ResultCallback callback) {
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
        // The command is evaluated only when the probe passed; it must return a Boolean.
        callback.c(passed && ((Boolean) command.invoke()).booleanValue());
    }
}

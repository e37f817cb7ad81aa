/*
 * Timer task that, while its runner is running and native handling should take over, triggers a
 * probe for kind 0 or a send for any other kind.
 */
package site.callevik.meshguard;

import java.util.TimerTask;

public final class ProbeTimerTask extends TimerTask {
    public final NativeProbeRunner runner;
    public final int kind;

    public ProbeTimerTask(NativeProbeRunner runner, int kind) {
        this.runner = runner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Both conditions are checked on every tick, and when either is false the tick
                // does nothing.
                if (runner.running.get() && runner.shouldNativeTakeOver()) {
                    runner.doProbe();
                }
                return;
            }
            default: {
                if (runner.running.get() && runner.shouldNativeTakeOver()) {
                    runner.doSend();
                }
                return;
            }
        }
    }
}

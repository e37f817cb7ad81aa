/*
 * Runnable that completes a method-channel result on whichever thread runs it. Kind 0 reports the
 * catalog as unavailable, and any other kind answers not implemented.
 */
package site.callevik.meshguard;

import io.flutter.plugin.common.MethodChannel;

public final class ResultTask implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;

    public ResultTask(MethodChannel.Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                VpnPlugin.replyCatalogUnavailable(result);
                return;
            }
            default: {
                result.notImplemented();
                return;
            }
        }
    }
}

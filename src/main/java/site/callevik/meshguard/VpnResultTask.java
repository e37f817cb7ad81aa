/*
 * Runnable that answers a method-channel result with a list. Kind 0 uses the generic list reply,
 * and any other kind uses the application-list reply.
 */
package site.callevik.meshguard;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public final class VpnResultTask implements Runnable {
    public final MethodChannel.Result result;
    public final List list;
    public final int kind;

    public VpnResultTask(MethodChannel.Result result, List list, int kind) {
        this.result = result;
        this.list = list;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                VpnPlugin.replyWithList(result, list);
                return;
            }
            default: {
                VpnPlugin.replyAppList(result, list);
                return;
            }
        }
    }
}

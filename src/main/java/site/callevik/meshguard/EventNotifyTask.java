/*
 * Runnable that either replies a boolean to a method-channel result or pushes a connected or
 * disconnected event to the plugin's listener.
 */
package site.callevik.meshguard;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public final class EventNotifyTask implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int kind;

    public EventNotifyTask(MethodChannel.Result target, boolean flag) {
        this.target = target;
        this.flag = flag;
        this.kind = 0;
    }

    public EventNotifyTask(boolean flag, VpnPlugin target) {
        this.flag = flag;
        this.target = target;
        this.kind = 1;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                VpnPlugin.replyBoolean((MethodChannel.Result) this.target, this.flag);
                return;
            }
            // Emits only when the service's running flag still equals the value captured when the
            // task was built, so a task whose state has since flipped sends nothing.
            default: {
                VpnPlugin plugin = (VpnPlugin) this.target;
                if (MeshGuardVpnService.isRunning == this.flag) {
                    // The sink is null while no listener is attached.
                    EventChannel.EventSink sink = plugin.eventSink;
                    if (sink != null) {
                        sink.success(this.flag ? "connected" : "disconnected");
                    }
                }
                return;
            }
        }
    }
}

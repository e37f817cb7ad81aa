// Stand-in for a Flutter plugin's MethodResultWrapper (also used by DelayedTask);
// written from how app/dispatch calls it (not the library's code); only the members called.
package replies;

import io.flutter.plugin.common.MethodChannel;

public class PendingReply {
    public final MethodChannel.Result result;

    public PendingReply(MethodChannel.Result result) {
        this.result = result;
    }
}

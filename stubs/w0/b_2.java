// Stand-in for a Flutter plugin's MethodResultWrapper as R8 named it (w0.b), written from how
// DelayedTask calls it (not the library's code); only the members called.
package w0;

import io.flutter.plugin.common.MethodChannel;

public class b_2 {
    /** The wrapped result. */
    public MethodChannel.Result a;
}

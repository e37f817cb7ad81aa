// Stand-in for the Flutter embedding class of the same name, with its onEndFrame callback b (finishFrame(false));
// written from how app/dispatch calls it (not the library's code); only the members called.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    public static void b(PlatformViewsController controller) {
    }
}

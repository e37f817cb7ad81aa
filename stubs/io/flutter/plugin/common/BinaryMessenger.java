// Stand-in for the Flutter embedding class of the same name (not the real Flutter code),
// written from how this project calls it so the Android half can build and run under Robolectric.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Opaque handle for a queue that channel handlers can run on. */
    interface TaskQueue {
    }

    TaskQueue makeBackgroundTaskQueue();
}

// Stand-in for the Flutter embedding class of the same name (not the real Flutter code),
// written from how this project calls it so the Android half can build and run under Robolectric.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class EventChannel {

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the handler on the messenger under this channel's name; null unregisters. */
    public void setStreamHandler(StreamHandler handler) {
        // Any other messenger drops the handler here; Flutter registers it on every messenger.
        if (messenger instanceof DartExecutor) {
            ((DartExecutor) messenger).setStreamHandler(name, handler);
        }
    }
}

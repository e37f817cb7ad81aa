// Stand-in for the Flutter embedding class of the same name (not the real Flutter code),
// written from how this project calls it so the Android half can build and run under Robolectric.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-process messenger. Channels register their handlers here by name, and the test harness
 * playing the Dart side calls {@link #invokeMethod}, {@link #listen} and {@link #cancel}.
 * Arguments, results and events are plain Java objects; nothing is encoded.
 */
public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodRegistration> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        return new BackgroundTaskQueue();
    }

    /** Called by MethodChannel; a null handler unregisters the channel. */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler,
            TaskQueue taskQueue) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, new MethodRegistration(handler, taskQueue));
        }
    }

    /** Called by EventChannel; a null handler unregisters the channel. */
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /**
     * Delivers a method call to the handler registered for the channel. Without a background task
     * queue the handler runs on the calling thread; with one it runs on that queue's thread and
     * this method returns at once. With no handler, reply.notImplemented() is called.
     */
    public void invokeMethod(String channel, String method, Object arguments,
            MethodChannel.Result reply) {
        MethodRegistration registration = methodHandlers.get(channel);
        if (registration == null) {
            reply.notImplemented();
            return;
        }
        final MethodCall call = new MethodCall(method, arguments);
        final MethodChannel.MethodCallHandler handler = registration.handler;
        if (registration.taskQueue instanceof BackgroundTaskQueue) {
            ((BackgroundTaskQueue) registration.taskQueue).executor.execute(
                    () -> handler.onMethodCall(call, reply));
        } else {
            // Without a task queue the handler runs on the caller's thread here; Flutter runs such
            // handlers on the platform thread.
            handler.onMethodCall(call, reply);
        }
    }

    /** Subscribes to the event channel: calls the StreamHandler's onListen, if one is registered. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, sink);
        }
    }

    /** Cancels the subscription: calls the StreamHandler's onCancel, if one is registered. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    private static final class MethodRegistration {
        final MethodChannel.MethodCallHandler handler;
        final TaskQueue taskQueue;

        MethodRegistration(MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
            this.handler = handler;
            this.taskQueue = taskQueue;
        }
    }

    private static final class BackgroundTaskQueue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "flutter-background-task-queue");
            thread.setDaemon(true);
            return thread;
        });
    }
}

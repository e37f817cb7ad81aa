package app.dispatch

import io.flutter.plugin.common.EventChannel

/**
 * A connectivity event stream: the host's target is the ConnectivityManager, and the network
 * names go to the sink.
 */
class ConnectivityStream(val host: TaskHost, val sink: EventChannel.EventSink)

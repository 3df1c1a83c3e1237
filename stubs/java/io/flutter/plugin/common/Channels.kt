/*
 * Stand-in for Flutter's channels (its engine is native and can't run here). The messenger routes calls and
 * streams by channel name, so that a host can play the Dart UI's part.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    @JvmField
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    @JvmField
    val streams = HashMap<String, EventChannel.StreamHandler>()

    /** The Dart side, for the app's calls. */
    @JvmField
    var dart: ((MethodCall) -> Unit)? = null
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.dart?.invoke(MethodCall(method, arguments))
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.streams[name] = handler
    }
}

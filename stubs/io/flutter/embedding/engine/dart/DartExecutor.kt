// Stand-in for Flutter's DartExecutor (the Flutter embedding is not served here): its messenger
// routes the calls that a Dart-side stand-in sends to the handler registered for the channel, and
// hands each call that the app invokes to that stand-in's listener.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** Stands in for Dart: gets the channel name and each call that the app invokes on it. */
    var dartListener: ((String, MethodCall) -> Unit)? = null

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeOnDart(channel: String, call: MethodCall) {
        dartListener?.invoke(channel, call)
    }

    /** A call from Dart: a channel without a handler answers not-implemented, as Flutter does. */
    fun sendFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

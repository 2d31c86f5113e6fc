// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served here): what a
// MethodChannel needs of it, without the binary codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun invokeOnDart(channel: String, call: MethodCall)
}

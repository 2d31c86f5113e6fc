package com.norrovo.pos.thermal

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Event emitter for sending events to Flutter
 */
class EventEmitter(private val methodChannel: MethodChannel) {
    
    /**
     * MethodChannel.invokeMethod must run on the main thread, but emit is called from IO threads
     * such as ManagerTCP.print.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)
    
    /**
     * Emits an event to Flutter
     * @param eventName The name of the event
     * @param data The event data
     */
    fun emit(eventName: String, data: Map<String, Any?>) {
        // emit returns at once. Delivery errors are only logged and never reach the caller.
        mainScope.launch {
            try {
                Helper.log("EventEmitter: Emitting $eventName with data: $data")
                methodChannel.invokeMethod(eventName, data)
            } catch (e: Exception) {
                Helper.logError("EventEmitter: Error emitting $eventName", e)
            }
        }
    }
    
    /**
     * Emits an event to Flutter without data
     * @param eventName The name of the event
     */
    fun emit(eventName: String) {
        emit(eventName, emptyMap())
    }
}

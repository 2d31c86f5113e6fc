package com.norrovo.pos

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app under Robolectric as the Host plays the phone, its printers and the
 * Dart side. Reads the calls file named by -Dcalls (one JSON object a line), sends each call over
 * the channel and prints its reply and each event. Settings: -Dprinter.port (the network printer,
 * 9100), -Dusb.permission=deny (the user's answer to the USB permission request).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: "examples/calls.jsonl")
        Host(Integer.getInteger("printer.port", 9100), System.getProperty("usb.permission") != "deny").use { host ->
            host.onEvent = { println("event ${it.method} ${it.arguments}") }
            var attached = false
            calls.readLines().filter { it.isNotBlank() }.forEach { line ->
                val json = JSONObject(line)
                val method = json.getString("method")
                println("$method -> ${host.call(method, plain(json.opt("arguments"))) ?: "no reply within 10 s"}")
                if (method == "setup" && !attached) {
                    attached = true
                    host.broadcastUsb(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                }
            }
            host.loop(500)
            File(Host.PRINTERS).listFiles()!!.sorted().forEach { println("${it.path}: ${it.length()} bytes") }
        }
    }

    /** JSON as the channel carries it: whole numbers as Int, arrays as List, objects as Map. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        else -> value
    }
}

/*
 * Tests how the module's setup and destroy gate the other calls. HostTest(setup = false) leaves
 * the module unset, so each test sets it up itself.
 */
package com.norrovo.pos

import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Test

class LifecycleTest : HostTest(setup = false) {
    @Test
    fun setupGatesCallsAndWorksAgainAfterDestroy() {
        // Before setup, every call is refused with NOT_SETUP, even destroy.
        assertEquals("NOT_SETUP", host.call("checkBleEnabled")!!.errorCode)
        assertEquals("NOT_SETUP", host.call("destroy")!!.errorCode)
        // A second setup is accepted and again replies null.
        repeat(2) { assertEquals("null", host.call("setup").toString()) }
        assertEquals("NOT_IMPLEMENTED", host.call("noSuchMethod")!!.errorCode)
        assertEquals("null", host.call("destroy").toString())
        // After destroy, calls are gated again until the next setup.
        assertEquals("NOT_SETUP", host.call("getUsbDevices")!!.errorCode)

        assertEquals("null", host.call("setup").toString())
        val printer = mapOf("host" to "127.0.0.1", "port" to host.tcpPort)
        assertEquals(true, host.call("testTcpConnection", printer)!!.value)
        val job = printer + mapOf("payload" to "[L]again\n", "encoding" to "windows-1252", "charsetId" to 16)
        assertEquals(mapOf("success" to true), host.call("printTcp", job)!!.value)
    }

    @Test
    fun destroyingTheActivityDestroysTheModule() {
        host.call("setup")
        host.broadcastUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        assertEquals(1, host.events("onUsbDeviceAttached").size)

        // Destroying the activity through its controller must also take the module down.
        host.controller.pause().stop().destroy()
        host.broadcastUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        host.loop(200)
        // This counts the events directly instead of calling events(), which would wait up to 5 s
        // for an event that must not arrive.
        assertEquals(1, host.events.count { it.method == "onUsbDeviceAttached" })
    }
}

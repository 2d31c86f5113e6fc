/*
 * Tests the USB methods against the printer Host attaches: vendor 1208, product 514, printer
 * interface class, no permission yet. Host's USB manager shadow answers permission requests by
 * posting the grant to the main looper, and host.call runs that looper. Each opened connection
 * writes what it receives to a file named after its vendor and product IDs.
 */
package com.norrovo.pos

import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UsbTest : HostTest() {
    /**
     * These IDs match Host's usbPrinter, so printUsb finds it.
     */
    private val job = mapOf("vendorId" to 1208, "productId" to 514, "printerUuid" to "usb-1", "jobUuid" to "job-1",
        "payload" to "[C]Thanks\n", "encoding" to "windows-1252", "charsetId" to 16)

    @Test
    fun getUsbDevicesListsOnlyPrinters() {
        // Class 3 is not the printer class, and the keyboard is attached with permission granted.
        // It must still be left out of the list.
        val keyboard = Host.usbDevice("/dev/bus/usb/001/003", 1133, 49948, 3, "Keyboard")
        shadowOf(host.usbManager).addOrUpdateUsbDevice(keyboard, true)
        // interfaceClass 7 is UsbConstants.USB_CLASS_PRINTER, the class Host gives the printer's
        // interface.
        val printer = mapOf("connectionMode" to "USB", "deviceName" to "TM-T20", "vendorId" to 1208, "productId" to 514,
            "deviceClass" to 0, "interfaces" to listOf(
                mapOf("id" to 0, "interfaceClass" to 7, "interfaceSubclass" to 1, "interfaceProtocol" to 2)))
        assertEquals(listOf(printer), host.call("getUsbDevices")!!.value)
    }

    @Test
    fun printUsbAsksForPermissionThenPrints() {
        // The first print triggers a permission request. HostUsbManager grants it on the main
        // looper before the job goes on.
        assertEquals(mapOf("success" to true), host.call("printUsb", job)!!.value)
        assertEquals(listOf(mapOf("printerUuid" to "usb-1", "jobUuid" to "job-1")), host.events("onPrintSuccess"))
        assertTrue(String(host.printed("usb-1208-514.bin"), Charsets.ISO_8859_1).contains(" ".repeat(17) + "Thanks"))
        assertEquals("null", host.call("disconnectUsb", mapOf("vendorId" to 1208, "productId" to 514)).toString())
        assertEquals("null", host.call("disconnectUsb").toString())
    }

    @Test
    fun setupAndPermissionRequestWorkForAppsTargetingAndroid14() {
        // The module is destroyed first so that the next setup registers its receivers again under
        // the stricter check.
        host.call("destroy")
        // This makes Robolectric validate the export flags on receivers registered during setup.
        // The finally block clears it because system properties outlive the test.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        try {
            assertEquals("null", host.call("setup").toString())
            assertEquals(mapOf("success" to true), host.call("printUsb", job)!!.value)
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags")
        }
    }

    @Test
    fun attachAndDetachReachDart() {
        host.broadcastUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        host.broadcastUsb(UsbManager.ACTION_USB_DEVICE_DETACHED)
        val device = mapOf("vendorId" to 1208, "productId" to 514, "deviceName" to "TM-T20")
        assertEquals(listOf(device), host.events("onUsbDeviceAttached"))
        assertEquals(listOf(device), host.events("onUsbDeviceDetached"))
    }

    @Test
    fun deniedUnknownAndMissingDevices() {
        // allow lives in a companion object and so outlasts the test. Each new Host resets it from
        // its allowUsb argument.
        HostUsbManager.allow = false
        assertEquals(mapOf("success" to false, "error" to "USB permission not granted"), host.call("printUsb", job)!!.value)
        // A refused permission gives errorCode 6.
        assertEquals(6, (host.events("onPrintFailed")[0] as Map<*, *>)["errorCode"])

        val unknown = host.call("printUsb", job + mapOf("vendorId" to 1, "productId" to 2))!!.value
        // An unknown device is named by its IDs as "vendor|product" and reported with errorCode 5.
        assertEquals(mapOf("success" to false, "error" to "USB device not found: 1|2"), unknown)
        assertEquals(5, (host.events("onPrintFailed", 2)[1] as Map<*, *>)["errorCode"])

        assertEquals("vendorId is required", host.call("printUsb", job - "vendorId")!!.value)
        assertEquals("productId is required", host.call("printUsb", job - "productId")!!.value)
    }
}

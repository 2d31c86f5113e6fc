/*
 * Tests the Bluetooth methods of the channel end to end: each test calls a method the way Dart
 * would, then checks the reply, the events sent back and the bytes the printer received.
 * HostTest's setup runs before every test, so each test starts on a fresh Host with the module set
 * up. On that Host, Bluetooth is on, both Bluetooth permissions are granted and one printer is
 * bonded. The received bytes come from a file that grows with each job, so later jobs in a test
 * append to earlier ones.
 */
package com.norrovo.pos

import android.Manifest
import com.norrovo.pos.Host.Companion.BONDED_MAC
import com.norrovo.pos.Host.Companion.FOUND_MAC
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BluetoothTest : HostTest() {
    /**
     * HostBluetoothDevice derives the file name from the device address with colons swapped for
     * underscores, so BONDED_MAC "00:11:22:33:44:55" gives this name.
     */
    private val printer = "bluetooth-00_11_22_33_44_55.bin"

    /**
     * ISO-8859-1 maps each byte to exactly one char, so ESC/POS control bytes and bytes above 0x7F
     * survive unchanged into the string comparisons.
     */
    private fun printed() = String(host.printed(printer), Charsets.ISO_8859_1)

    @Test
    fun printBlePrintsOnTheBondedPrinter() {
        // charsetId 16 shows up on paper as the code page command ESC t 0x10, the third sequence
        // checked below.
        val job = mapOf("macAddress" to BONDED_MAC, "printerUuid" to "ble-1", "jobUuid" to "job-1",
            "payload" to "[L]<b>1x Tea</b>\n", "encoding" to "windows-1252", "charsetId" to 16)
        assertEquals(mapOf("success" to true), host.call("printBle", job)!!.value)
        assertEquals(listOf(mapOf("printerUuid" to "ble-1", "jobUuid" to "job-1")), host.events("onPrintSuccess"))
        // The command sequence is ESC @ (init), ESC t 0x10, then bold on, the text and bold off.
        // The text has no padding in front because a lone [L] column puts nothing before it.
        assertTrue(printed().startsWith("\u001B@\u001Bt\u0010\u001BE\u00011x Tea\u001BE\u0000"))
    }

    @Test
    fun testPrintBlePrintsTheTestPage() {
        assertEquals(mapOf("success" to true), host.call("testPrintBle", mapOf("macAddress" to BONDED_MAC, "printerName" to "Bar"))!!.value)
        assertTrue(printed().contains("Printer: Bar"))
        host.call("testPrintBle", mapOf("macAddress" to BONDED_MAC))
        val pages = printed()
        // The second page falls back to the name "Printer" when printerName is missing. Both pages
        // sit in the same file, so this reads the page printed after the "Bar" one.
        assertTrue(pages.contains("Printer: Printer"))
        // "1P0" is the ESC/POS QR store command's tail (0x31 0x50 0x30) followed by the data, so
        // the test page carries a QR code.
        assertTrue(pages.contains("1P0https://pos.example"))
        // The page ends with the cut command GS V 1, so the test page is printed with a cut.
        assertTrue(pages.endsWith("\u001DV\u0001"))
        // Without macAddress, testPrintBle answers with a channel error. printBle instead gives
        // only the message, as checked further down.
        assertEquals("INVALID_ARGS", host.call("testPrintBle", mapOf("printerName" to "Bar"))!!.errorCode)
    }

    @Test
    fun connectionStateCalls() {
        assertEquals(true, host.call("checkBleEnabled")!!.value)
        assertEquals(false, host.call("isBleConnected", mapOf("macAddress" to BONDED_MAC))!!.value)
        assertEquals(false, host.call("isBleConnected")!!.value)
        // A success with no value prints as "null", while an error would print "error CODE:
        // message". Disconnecting works with or without an address.
        assertEquals("null", host.call("disconnectBle", mapOf("macAddress" to BONDED_MAC)).toString())
        assertEquals("null", host.call("disconnectBle").toString())
        // Switching the adapter off through its shadow is enough to flip checkBleEnabled.
        shadowOf(host.adapter).setEnabled(false)
        assertEquals(false, host.call("checkBleEnabled")!!.value)
    }

    @Test
    fun discoveryReportsFoundPrintersAndListsThemAfterTheBondedOnes() {
        // After replying, Host.call sees the adapter discovering and plays the started, found and
        // finished broadcasts. That is why the three events can be read right away.
        assertEquals(mapOf("success" to true), host.call("startBleDiscovery")!!.value)
        assertEquals(1, host.events("onBleDiscoveryStarted").size)
        // Host sets no Bluetooth class on the found device, so both class fields come through as
        // null.
        val found = mapOf("deviceName" to "MTP-II Bar", "macAddress" to FOUND_MAC, "majDeviceCl" to null, "deviceCl" to null)
        assertEquals(listOf(found), host.events("onBleDeviceFound"))
        assertEquals(1, host.events("onBleDiscoveryFinished").size)

        val devices = host.call("getBleDevices")!!.value as List<*>
        // The bonded printer comes first and the discovered one after it.
        assertEquals(listOf(BONDED_MAC, FOUND_MAC), devices.map { (it as Map<*, *>)["macAddress"] })
        assertEquals(listOf("PT-210 Kitchen", "MTP-II Bar"), devices.map { (it as Map<*, *>)["deviceName"] })
        assertTrue(devices.all { (it as Map<*, *>)["connectionMode"] == "BLE" })
        assertEquals("null", host.call("stopBleDiscovery").toString())
    }

    @Test
    fun discoveryNeedsPermissionsAndBluetoothOn() {
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // A missing scan permission is reported inside a normal reply with success false, not as a
        // channel error.
        assertEquals(mapOf("success" to false, "error" to "Missing Bluetooth permissions"), host.call("startBleDiscovery")!!.value)
        // Without the permission, not even the bonded printer is listed.
        assertEquals(emptyList<Any>(), host.call("getBleDevices")!!.value)

        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(host.adapter).setEnabled(false)
        assertEquals(mapOf("success" to false, "error" to "Bluetooth is disabled"), host.call("startBleDiscovery")!!.value)
    }

    @Test
    fun printBleArgumentsAndFailures() {
        assertEquals("macAddress is required", host.call("printBle", mapOf("payload" to "[L]x\n"))!!.value)
        // "not-a-mac" is not a valid Bluetooth address, so the job fails. Its failure also goes
        // out as onPrintFailed with errorCode 0 and the same message as the reply.
        val reply = host.call("printBle", mapOf("macAddress" to "not-a-mac", "payload" to "[L]x\n"))!!.value as Map<*, *>
        assertEquals(false, reply["success"])
        val failed = host.events("onPrintFailed").single() as Map<*, *>
        assertEquals(reply["error"], failed["errorMessage"])
        assertEquals(0, failed["errorCode"])

        val badEncoding = mapOf("macAddress" to BONDED_MAC, "payload" to "[L]x\n", "encoding" to "nope")
        assertEquals(false, (host.call("printBle", badEncoding)!!.value as Map<*, *>)["success"])
        // The newest socket from the Bluetooth shadow is expected to stay unconnected when the
        // job's encoding cannot be found.
        assertFalse(HostBluetoothDevice.sockets.last().isConnected)
    }

    @Test
    fun printRawBleSendsTheBytesAndCutsOnlyWithAutoCut() {
        val job = mapOf("macAddress" to BONDED_MAC, "printerUuid" to "ble-1", "jobUuid" to "raw-1")
        // The bytes can come as a list of ints; 255 becomes the byte -1. autoCut appends GS V 0x42
        // 0x00.
        val cut = job + mapOf("bytes" to listOf(72, 105, 10, 255), "autoCut" to true)
        assertEquals(mapOf("success" to true), host.call("printRawBle", cut)!!.value)
        assertEquals(listOf(mapOf("printerUuid" to "ble-1", "jobUuid" to "raw-1")), host.events("onPrintSuccess"))
        // The bytes can also come as a ByteArray. Without autoCut, nothing is added after them.
        assertEquals(mapOf("success" to true), host.call("printRawBle", job + mapOf("bytes" to "OK".toByteArray()))!!.value)
        // The expected bytes are the first job followed by the second, with no ESC @ in front, so
        // raw jobs are sent without an init.
        val expected = byteArrayOf(72, 105, 10, -1, 0x1D, 0x56, 0x42, 0x00) + "OK".toByteArray()
        host.loop(300)
        assertArrayEquals(expected, host.printed(printer))

        assertEquals("bytes is required", host.call("printRawBle", job)!!.value)
        assertEquals("macAddress is required", host.call("printRawBle", mapOf("bytes" to listOf(1)))!!.value)
    }
}

// Stand-in for the ESC/POS printer library's UsbConnection (the library is not served here),
// written from its callers: claims the device's printer-class interface and writes to its bulk
// OUT endpoint.
package com.dantsu.escposprinter.connection.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.dantsu.escposprinter.connection.DeviceConnection
import java.io.IOException
import java.io.OutputStream

class UsbConnection(private val usbManager: UsbManager, val device: UsbDevice) : DeviceConnection() {
    private var connection: UsbDeviceConnection? = null
    private var printerInterface: UsbInterface? = null

    override fun connect() {
        if (isConnected) return
        val usbInterface = (0 until device.interfaceCount).map(device::getInterface)
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        val endpoint = usbInterface?.let { (0 until it.endpointCount).map(it::getEndpoint) }
            ?.firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
            ?: throw IOException("Unable to open USB connection: no printer interface with a bulk OUT endpoint")
        val connection = usbManager.openDevice(device)
            ?: throw IOException("Unable to open USB connection to ${device.deviceName}")
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close()
            throw IOException("Unable to open USB connection: the printer interface is busy")
        }
        this.connection = connection
        printerInterface = usbInterface
        outputStream = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                for (chunk in off until off + len step MAX_TRANSFER) {
                    val size = minOf(MAX_TRANSFER, off + len - chunk)
                    if (connection.bulkTransfer(endpoint, b, chunk, size, TIMEOUT_MS) != size) {
                        throw IOException("USB bulk transfer failed")
                    }
                }
            }
        }
    }

    override fun disconnect() {
        printerInterface?.let { connection?.releaseInterface(it) }
        connection?.close()
        connection = null
        printerInterface = null
        outputStream = null
    }

    private companion object {
        const val MAX_TRANSFER = 16384
        const val TIMEOUT_MS = 5000
    }
}

// Stand-in for the ESC/POS printer library's BluetoothConnection (the library is not served
// here), written from its callers: a Bluetooth printer over an RFCOMM serial-port socket.
package com.dantsu.escposprinter.connection.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dantsu.escposprinter.connection.DeviceConnection
import java.io.IOException
import java.util.UUID

class BluetoothConnection(private val device: BluetoothDevice) : DeviceConnection() {
    private var socket: BluetoothSocket? = null

    override fun connect() {
        if (isConnected) return
        try {
            val socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT)
            this.socket = socket
            socket.connect()
            outputStream = socket.outputStream
        } catch (e: Exception) {
            disconnect()
            throw IOException("Unable to open Bluetooth connection to ${device.address}: ${e.message}", e)
        }
    }

    override fun disconnect() {
        try {
            socket?.close()
        } catch (e: IOException) {
            // The socket is dropped either way.
        }
        socket = null
        outputStream = null
    }

    private companion object {
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}

// Stand-in for the ESC/POS printer library's TcpConnection (the library is not served here),
// written from its callers: a network printer over a plain socket.
package com.dantsu.escposprinter.connection.tcp

import com.dantsu.escposprinter.connection.DeviceConnection
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class TcpConnection(private val address: String, private val port: Int, private val timeoutSeconds: Int) :
    DeviceConnection() {
    private var socket: Socket? = null

    override fun connect() {
        if (isConnected) return
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(address, port), timeoutSeconds * 1000)
        } catch (e: IOException) {
            socket.close()
            throw IOException("Unable to open connection to $address:$port: ${e.message}", e)
        }
        this.socket = socket
        outputStream = socket.getOutputStream()
    }

    override fun disconnect() {
        socket?.close()
        socket = null
        outputStream = null
    }
}

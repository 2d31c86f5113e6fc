// Stand-in for the ESC/POS printer library's DeviceConnection (the library is not served here),
// written from its callers: a printer connection that sends what is written at once.
package com.dantsu.escposprinter.connection

import java.io.IOException
import java.io.OutputStream

abstract class DeviceConnection {
    /** Set by connect() and cleared by disconnect(); ThermalPrint.printRaw reads it by reflection. */
    protected var outputStream: OutputStream? = null

    open val isConnected: Boolean
        get() = outputStream != null

    abstract fun connect()

    abstract fun disconnect()

    fun write(bytes: ByteArray) {
        val out = outputStream ?: throw IOException("Printer connection is not open")
        try {
            out.write(bytes)
            out.flush()
        } catch (e: IOException) {
            throw IOException("Printer connection lost: ${e.message}", e)
        }
    }
}

package com.norrovo.pos.thermal

import com.dantsu.escposprinter.EscPosCharsetEncoding
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.DeviceConnection
import java.io.OutputStream

object ThermalPrint {

    /** GS V 66 0 = Feed to the cutting position and cut the paper */
    val CUT_PAPER = byteArrayOf(0x1D.toByte(), 0x56.toByte(), 0x42.toByte(), 0x00.toByte())

    /**
     * Prints a formatted text document to a thermal printer via the given DeviceConnection.
     * The payload is expected to use DantSu EscPosPrinter formatted-text markup with
     * [C], [L], [R] alignment tags and <b>, <font>, <qrcode> tags.
     *
     * @param connection A DeviceConnection to the printer
     * @param params PrintParams with payload, hardware settings, etc.
     * @throws Exception on any print failure
     */
    fun print(connection: DeviceConnection, params: PrintParams) {
        Helper.log("ThermalPrint: [print] Starting print with params: printerUuid=${params.printerUuid}, jobUuid=${params.jobUuid}")
        Helper.log("ThermalPrint: [print] Config: DPI=${params.printerDpi}, Width=${params.printerWidthMM}mm, Chars=${params.printerNbrCharactersPerLine}")

        val encoding = EscPosCharsetEncoding(params.encoding, params.charsetId)
        val printer = EscPosPrinter(
            connection,
            params.printerDpi,
            params.printerWidthMM,
            params.printerNbrCharactersPerLine,
            encoding
        )

        try {
            val payload = params.payload
            if (payload.isNotEmpty()) {
                Helper.log("ThermalPrint: [print] Printing payload (${payload.length} chars)")

                if (params.openCashbox) {
                    printer.printFormattedTextAndOpenCashBox(payload, params.mmFeedPaper.toFloat())
                } else if (params.autoCut) {
                    printer.printFormattedTextAndCut(payload, params.mmFeedPaper.toFloat())
                } else {
                    printer.printFormattedText(payload, params.mmFeedPaper.toFloat())
                }

                Helper.log("ThermalPrint: [print] Print completed successfully")
            } else {
                Helper.logWarn("ThermalPrint: [print] Empty payload, nothing to print")
            }
        } finally {
            printer.disconnectPrinter()
        }
    }

    /**
     * Sends raw bytes to the printer.
     *
     * NOTE: This uses reflection to access the outputStream field of DeviceConnection,
     * falling back to other write paths if that is not possible.
     *
     * @param connection A DeviceConnection
     * @param bytes The raw ESC/POS bytes to send
     */
    fun printRaw(connection: DeviceConnection, bytes: ByteArray) {
        Helper.log("ThermalPrint: [printRaw] Starting - ${bytes.size} raw bytes")

        try {
            // Ensure connection is established
            if (!connection.isConnected) {
                Helper.log("ThermalPrint: [printRaw] Connecting...")
                connection.connect()
                Helper.log("ThermalPrint: [printRaw] Connected successfully")
            } else {
                Helper.log("ThermalPrint: [printRaw] Already connected")
            }

            // Try to write via reflection on outputStream
            try {
                Helper.log("ThermalPrint: [printRaw] Getting output stream via reflection...")
                val outputStreamField = DeviceConnection::class.java.getDeclaredField("outputStream")
                outputStreamField.isAccessible = true
                val outputStream = outputStreamField.get(connection) as? OutputStream

                if (outputStream != null) {
                    Helper.log("ThermalPrint: [printRaw] Writing ${bytes.size} bytes to output stream...")
                    outputStream.write(bytes)
                    outputStream.flush()
                    Helper.log("ThermalPrint: [printRaw] Raw bytes written and flushed successfully")
                } else {
                    Helper.logWarn("ThermalPrint: [printRaw] Output stream is null, trying EscPosPrinter fallback...")
                    // Fallback: Use EscPosPrinter to write raw bytes
                    printRawViaEscPosPrinter(connection, bytes)
                }
            } catch (e: NoSuchFieldException) {
                Helper.logWarn("ThermalPrint: [printRaw] No outputStream field, trying EscPosPrinter fallback...")
                printRawViaEscPosPrinter(connection, bytes)
            } catch (e: SecurityException) {
                Helper.logWarn("ThermalPrint: [printRaw] Security exception, trying EscPosPrinter fallback...")
                printRawViaEscPosPrinter(connection, bytes)
            }
        } finally {
            try {
                connection.disconnect()
                Helper.log("ThermalPrint: [printRaw] Disconnected")
            } catch (e: Exception) {
                Helper.logWarn("ThermalPrint: [printRaw] Disconnect warning: ${e.message}")
            }
        }
    }

    /**
     * Fallback method to write raw bytes using EscPosPrinter.
     * Uses reflection to access DeviceConnection.write method if available.
     */
    private fun printRawViaEscPosPrinter(connection: DeviceConnection, bytes: ByteArray) {
        Helper.log("ThermalPrint: [printRawFallback] Using EscPosPrinter for ${bytes.size} bytes")

        // Create a temporary printer to use its connection
        val printer = EscPosPrinter(connection, Consts.DEFAULT_PRINTER_DPI, 48f, 32)

        try {
            // Try to find the write method on the connection's class
            val writeMethod = connection.javaClass.getDeclaredMethod("write", ByteArray::class.java)
            writeMethod.isAccessible = true
            writeMethod.invoke(connection, bytes)
            Helper.log("ThermalPrint: [printRawFallback] Bytes written via connection.write")
        } catch (e: Exception) {
            Helper.logWarn("ThermalPrint: [printRawFallback] Direct write failed, trying send()...")
            // Last resort: write through the printer's own connection, prefixed with ESC @
            try {
                EscPosPrinter::class.java.getDeclaredField("printerConnection").let { field ->
                    field.isAccessible = true
                    val conn = field.get(printer) as DeviceConnection
                    conn.javaClass.getMethod("write", ByteArray::class.java).invoke(conn, byteArrayOf(0x1B, 0x40) + bytes)
                }
                Helper.log("ThermalPrint: [printRawFallback] Data sent via printer connection write")
            } catch (e2: Exception) {
                Helper.logError("ThermalPrint: [printRawFallback] All methods failed", e2)
                throw e2
            }
        } finally {
            try {
                printer.disconnectPrinter()
            } catch (e: Exception) {
                // Ignore disconnect errors in fallback path
            }
        }
    }

    /**
     * Print a test page for diagnostics.
     */
    fun printTestPage(connection: DeviceConnection, printerName: String = "Test") {
        Helper.log("ThermalPrint: [printTestPage] Printing test page")

        val printer = EscPosPrinter(connection, Consts.DEFAULT_PRINTER_DPI, 48f, 32)

        try {
            val testPayload = buildString {
                append("[C]<font size='big'><b>TEST PRINT</b></font>\n")
                append("[L]\n")
                append("[C]================================\n")
                append("[L]\n")
                append("[L]Printer: $printerName\n")
                append("[L]Status: Connected\n")
                append("[L]\n")
                append("[C]--------------------------------\n")
                append("[L]\n")
                append("[C]<b>Native Module Active</b>\n")
                append("[C]DantSu ESCPOS Library\n")
                append("[L]\n")
                append("[C]================================\n")
                append("[L]\n")
                append("[C]<qrcode size='20'>https://pos.example</qrcode>\n")
            }

            printer.printFormattedTextAndCut(testPayload)
            Helper.log("ThermalPrint: [printTestPage] Test page printed successfully")
        } finally {
            printer.disconnectPrinter()
        }
    }

    /**
     * Sends raw bytes directly over the connection, with an init write before
     * and an optional cut write after.
     */
    fun printRawWithInit(connection: DeviceConnection, bytes: ByteArray, autoCut: Boolean = true) {
        Helper.log("ThermalPrint: [printRawWithInit] Printing ${bytes.size} bytes with init")

        if (!connection.isConnected) {
            connection.connect()
        }

        // ESC @ = Initialize printer
        connection.write(byteArrayOf(0x1B.toByte(), 0x40.toByte()))

        // Send the actual data
        connection.write(bytes)

        if (autoCut) {
            connection.write(CUT_PAPER)
        }

        Helper.log("ThermalPrint: [printRawWithInit] Raw print with init completed")
    }

    /**
     * Opens the cash drawer. Connects first if needed.
     *
     * @param connection A DeviceConnection
     */
    fun openCashDrawer(connection: DeviceConnection) {
        Helper.log("ThermalPrint: [openCashDrawer] Opening cash drawer")

        if (!connection.isConnected) {
            connection.connect()
        }

        // ESC p 0 t1 t2 = Pulse drawer pin 2, on for 25 x 2 ms and off for 250 x 2 ms
        connection.write(byteArrayOf(0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()))

        Helper.log("ThermalPrint: [openCashDrawer] Cash drawer opened")
    }

    /**
     * Cut paper if printer supports it. Connects first if needed.
     */
    fun cutPaper(connection: DeviceConnection) {
        Helper.log("ThermalPrint: [cutPaper] Cutting paper")

        if (!connection.isConnected) {
            connection.connect()
        }

        connection.write(CUT_PAPER)

        Helper.log("ThermalPrint: [cutPaper] Paper cut")
    }

    /**
     * Feed paper (advance paper) by specified lines.
     * @param lines Number of lines to feed
     */
    fun feedPaper(connection: DeviceConnection, lines: Int = 3) {
        Helper.log("ThermalPrint: [feedPaper] Feeding $lines lines")

        if (!connection.isConnected) {
            connection.connect()
        }

        // ESC d n = Print and feed n lines
        connection.write(byteArrayOf(0x1B.toByte(), 0x64.toByte(), lines.toByte()))

        Helper.log("ThermalPrint: [feedPaper] Fed $lines lines")
    }
}

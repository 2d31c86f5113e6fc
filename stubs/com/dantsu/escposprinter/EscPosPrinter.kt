// Stand-in for the ESC/POS printer library's EscPosPrinter (the library is not served here),
// written from its callers: it lays out formatted text and sends it as ESC/POS commands.
//
// Markup, line by line: [L], [C] and [R] start a column aligned left, centred or right (the
// columns of a line share its characters); <b>…</b> prints bold; <font size='normal|wide|tall|big'>
// sets the character size; <qrcode size='n'>data</qrcode> prints a QR code with modules of n dots
// (1 to 16) through the printer's own QR commands.
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.DeviceConnection
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * printerWidthMM is ignored in this stub, while the library uses it to work out the printable
 * width in dots for images. Here only the characters per line shape the layout.
 */
class EscPosPrinter(
    private val printerConnection: DeviceConnection,
    private val printerDpi: Int,
    @Suppress("UNUSED_PARAMETER") printerWidthMM: Float,
    private val printerNbrCharactersPerLine: Int,
    private val encoding: EscPosCharsetEncoding = EscPosCharsetEncoding("windows-1252", 16),
) {
    fun printFormattedText(text: String, mmFeedPaper: Float) = print(text, mmFeedPaper, ByteArray(0))

    fun printFormattedTextAndCut(text: String, mmFeedPaper: Float = 20f) = print(text, mmFeedPaper, CUT)

    fun printFormattedTextAndOpenCashBox(text: String, mmFeedPaper: Float) =
        print(text, mmFeedPaper, CUT + CASH_BOX)

    fun disconnectPrinter() {
        printerConnection.disconnect()
    }

    /** Lays the whole text out before it connects, so a bad text sends nothing. */
    private fun print(text: String, mmFeedPaper: Float, end: ByteArray) {
        val out = ByteArrayOutputStream()
        out.write(INIT)
        out.write(encoding.command)
        text.removeSuffix("\n").split("\n").forEach { out.write(layOut(it)) }
        var dots = (mmFeedPaper * printerDpi / 25.4f).roundToInt()
        while (dots > 0) {
            out.write(byteArrayOf(0x1B, 0x4A, minOf(dots, 255).toByte()))
            dots -= 255
        }
        out.write(end)
        if (!printerConnection.isConnected) printerConnection.connect()
        printerConnection.write(out.toByteArray())
    }

    private fun layOut(line: String): ByteArray {
        val marks = ALIGN.findAll(line).toList()
        val start = marks.firstOrNull()?.range?.first ?: line.length
        val columns = (if (start > 0 || marks.isEmpty()) listOf("L" to line.substring(0, start)) else emptyList()) +
            marks.mapIndexed { i, m ->
                m.groupValues[1] to line.substring(m.range.last + 1, marks.getOrNull(i + 1)?.range?.first ?: line.length)
            }
        val text = ByteArrayOutputStream()
        val qrCodes = ByteArrayOutputStream()
        var shownText = false
        columns.forEachIndexed { i, (align, content) ->
            val share = printerNbrCharactersPerLine / columns.size
            val width = if (i < columns.size - 1) share else printerNbrCharactersPerLine - share * i
            val body = ByteArrayOutputStream()
            var shown = 0
            var factor = 1
            var bold = false
            var font = false
            var pos = 0
            fun show(part: String) {
                body.write(part.toByteArray(encoding.charset))
                shown += part.length * factor
                shownText = shownText || part.isNotBlank()
            }
            for (tag in TAG.findAll(content)) {
                if (tag.range.first < pos) continue
                show(content.substring(pos, tag.range.first))
                pos = tag.range.last + 1
                val size = SIZE.find(tag.groupValues[3])?.groupValues?.get(1)
                when (tag.groupValues[1] + tag.groupValues[2]) {
                    "b" -> bold = true.also { body.write(BOLD_ON) }
                    "/b" -> bold = false.also { body.write(BOLD_OFF) }
                    "font" -> {
                        // Bad markup throws IllegalArgumentException in this stub, where the
                        // library throws its own EscPosParserException.
                        val n = FONT_SIZES[size ?: "normal"] ?: throw IllegalArgumentException(
                            "Invalid formatted text: unknown font size '$size'"
                        )
                        font = true
                        factor = if (n and 0x10 != 0) 2 else 1
                        body.write(byteArrayOf(0x1D, 0x21, n.toByte()))
                    }
                    "/font" -> {
                        font = false
                        factor = 1
                        body.write(byteArrayOf(0x1D, 0x21, 0))
                    }
                    "qrcode" -> {
                        val end = content.indexOf("</qrcode>", pos)
                        if (end < 0) throw IllegalArgumentException("Invalid formatted text: <qrcode> is not closed in \"$line\"")
                        qrCodes.write(qrCode(align, size?.toIntOrNull() ?: 6, content.substring(pos, end)))
                        pos = end + "</qrcode>".length
                    }
                }
            }
            show(content.substring(pos))
            if (bold || font) throw IllegalArgumentException("Invalid formatted text: a tag is left open in \"$line\"")
            val pad = maxOf(0, width - shown)
            val before = when (align) { "C" -> pad / 2; "R" -> pad; else -> 0 }
            text.write(" ".repeat(before).toByteArray())
            text.write(body.toByteArray())
            text.write(" ".repeat(pad - before).toByteArray())
        }
        // A line that holds only QR codes prints them without a blank text line before.
        if (shownText || qrCodes.size() == 0) text.write(LF) else text.reset()
        text.write(qrCodes.toByteArray())
        return text.toByteArray()
    }

    private fun qrCode(align: String, moduleDots: Int, data: String): ByteArray {
        val bytes = data.toByteArray(encoding.charset)
        val length = bytes.size + 3
        return byteArrayOf(0x1B, 0x61, "LCR".indexOf(align).toByte()) +
            qr(0x04, 0x00, 0x31, 0x41, 0x32, 0x00) + // model 2
            qr(0x03, 0x00, 0x31, 0x43, moduleDots.coerceIn(1, 16)) + // module size
            qr(0x03, 0x00, 0x31, 0x45, 0x31) + // error correction M
            qr(length % 256, length / 256, 0x31, 0x50, 0x30) + bytes + // store the data
            qr(0x03, 0x00, 0x31, 0x51, 0x30) + // print it
            LF + byteArrayOf(0x1B, 0x61, 0x00)
    }

    private fun qr(vararg values: Int) = byteArrayOf(0x1D, 0x28, 0x6B) + ByteArray(values.size) { values[it].toByte() }

    private companion object {
        val INIT = byteArrayOf(0x1B, 0x40)
        val LF = byteArrayOf(0x0A)
        val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
        val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
        val CUT = byteArrayOf(0x1D, 0x56, 0x01)
        val CASH_BOX = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
        val FONT_SIZES = mapOf("normal" to 0x00, "wide" to 0x10, "tall" to 0x01, "big" to 0x11)
        val ALIGN = Regex("\\[([LCR])]")
        /**
         * Only b, font and qrcode count as tags here. Other markup the library parses, such as
         * <u>, <img> or <barcode>, passes through as plain text in this stub.
         */
        val TAG = Regex("<(/?)(b|font|qrcode)((?:\\s+\\w+\\s*=\\s*'[^']*')*)\\s*>")
        val SIZE = Regex("size\\s*=\\s*'([^']*)'")
    }
}

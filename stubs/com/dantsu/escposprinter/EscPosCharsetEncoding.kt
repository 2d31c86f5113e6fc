// Stand-in for the ESC/POS printer library's EscPosCharsetEncoding (the library is not served
// here), written from its callers: the Java charset that text is encoded in, and the printer's
// code page command (ESC t n) that selects the same characters.
package com.dantsu.escposprinter

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class EscPosCharsetEncoding(charsetName: String, escPosCharsetId: Int) {
    val charset: Charset = try {
        Charset.forName(charsetName)
    } catch (e: IllegalArgumentException) {
        throw UnsupportedEncodingException("Bad selected encoding: '$charsetName'")
    }

    val command = byteArrayOf(0x1B, 0x74, escPosCharsetId.toByte())
}

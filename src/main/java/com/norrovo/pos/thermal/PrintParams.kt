/*
 * Holds the settings for one print job: printer and job identifiers, formatted text, whether to
 * cut or open the cash drawer, feed length and paper geometry, and character encoding. fromMap
 * builds it from a loosely typed map.
 */
package com.norrovo.pos.thermal

/**
 * The constructor defaults match the fallbacks in fromMap, so a missing key and an omitted
 * argument give the same value.
 */
data class PrintParams(
    val printerUuid: String = "",
    val jobUuid: String = "",
    val payload: String = "",
    val autoCut: Boolean = true,
    val openCashbox: Boolean = false,
    val mmFeedPaper: Int = Consts.DEFAULT_FEED_PAPER_MM,
    val printerDpi: Int = Consts.DEFAULT_PRINTER_DPI,
    val printerWidthMM: Float = Consts.DEFAULT_PRINTER_WIDTH_MM,
    val printerNbrCharactersPerLine: Int = Consts.DEFAULT_PRINTER_CHARS_PER_LINE,
    val encoding: String = "",
    val charsetId: Int = 73,
) {
    /**
     * Writes every field in full, including the whole payload text.
     */
    override fun toString(): String =
        "PrintParams(printerUuid=" + printerUuid + ", jobUuid=" + jobUuid + ", payload=" + payload + ", autoCut=" +
            autoCut + ", openCashbox=" + openCashbox + ", mmFeedPaper=" + mmFeedPaper + ", printerDpi=" +
            printerDpi + ", printerWidthMM=" + printerWidthMM + ", printerNbrCharactersPerLine=" +
            printerNbrCharactersPerLine + ", encoding=" + encoding + ", charsetId=" + charsetId + ")"

    companion object {
        /**
         * A value of the wrong type falls back to the default just as a missing key does. For
         * example, "203" as a String leaves printerDpi at its default, while 203.7 as a Double
         * becomes 203 through toInt.
         */
        fun fromMap(map: Map<*, *>): PrintParams {
            return PrintParams(
                printerUuid = map["printerUuid"] as? String ?: "",
                jobUuid = map["jobUuid"] as? String ?: "",
                payload = map["payload"] as? String ?: "",
                autoCut = map["autoCut"] as? Boolean ?: true,
                openCashbox = map["openCashbox"] as? Boolean ?: false,
                mmFeedPaper = (map["mmFeedPaper"] as? Number)?.toInt() ?: Consts.DEFAULT_FEED_PAPER_MM,
                printerDpi = (map["printerDpi"] as? Number)?.toInt() ?: Consts.DEFAULT_PRINTER_DPI,
                printerWidthMM = (map["printerWidthMM"] as? Number)?.toFloat() ?: Consts.DEFAULT_PRINTER_WIDTH_MM,
                printerNbrCharactersPerLine = (map["printerNbrCharactersPerLine"] as? Number)?.toInt() ?: Consts.DEFAULT_PRINTER_CHARS_PER_LINE,
                encoding = map["encoding"] as? String ?: "",
                charsetId = (map["charsetId"] as? Number)?.toInt() ?: 73,
            )
        }
    }
}

package com.norrovo.pos.thermal

        data class PrintParams(
    val printerUuid: String = "",
    val jobUuid: String = "",
    val payload: String = "",
    val autoCut: Boolean = true,
    val openCashbox: Boolean = false,
    val mmFeedPaper: Int = 20,
    val printerDpi: Int = 203,
    val printerWidthMM: Float = 80f,
    val printerNbrCharactersPerLine: Int = 42,
    val encoding: String = "",
    val charsetId: Int = 73,
) {
    override fun toString(): String =
        "PrintParams(printerUuid=" + printerUuid + ", jobUuid=" + jobUuid + ", payload=" + payload + ", autoCut=" +
            autoCut + ", openCashbox=" + openCashbox + ", mmFeedPaper=" + mmFeedPaper + ", printerDpi=" +
            printerDpi + ", printerWidthMM=" + printerWidthMM + ", printerNbrCharactersPerLine=" +
            printerNbrCharactersPerLine + ", encoding=" + encoding + ", charsetId=" + charsetId + ")"

    companion object {
        fun fromMap(map: Map<*, *>): PrintParams {
            val params = PrintParams(
                printerUuid = map["printerUuid"] as? String ?: "",
                jobUuid = map["jobUuid"] as? String ?: "",
                payload = map["payload"] as? String ?: "",
                autoCut = map["autoCut"] as? Boolean ?: true,
                openCashbox = map["openCashbox"] as? Boolean ?: false,
                mmFeedPaper = (map["mmFeedPaper"] as? Number)?.toInt() ?: 20,
                printerDpi = (map["printerDpi"] as? Number)?.toInt() ?: 203,
                printerWidthMM = (map["printerWidthMM"] as? Number)?.toFloat() ?: 80f,
                printerNbrCharactersPerLine = (map["printerNbrCharactersPerLine"] as? Number)?.toInt() ?: 42,
                encoding = map["encoding"] as? String ?: "",
                charsetId = (map["charsetId"] as? Number)?.toInt() ?: 73,
            )
            return params
        }
    }
}

/*
 * Tests printing to the network printer Host listens for on 127.0.0.1. The bytes each connection
 * receives are appended to one file per port, and that file is read back to check the laid-out
 * ticket and its trailing commands. The failure tests check both the reply and the errorCode of
 * the onPrintFailed event.
 */
package com.norrovo.pos

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkPrintTest : HostTest() {
    /**
     * The options are added last, so a pair such as "payload" or "port" replaces the default entry
     * with the same key.
     */
    private fun job(jobUuid: String, vararg options: Pair<String, Any?>) = mapOf(
        "host" to "127.0.0.1", "port" to host.tcpPort, "printerUuid" to "net-1", "jobUuid" to jobUuid,
        "payload" to "[C]<font size='big'><b>CAFE</b></font>\n[L]Tea[R]1.50\n[C]<qrcode size='6'>r/1</qrcode>\n",
        "encoding" to "windows-1252", "charsetId" to 16,
    ) + options

    private fun printed() = String(host.printed("network-${host.tcpPort}.bin"), Charsets.ISO_8859_1)

    @Test
    fun printTcpPrintsTheLaidOutTicket() {
        assertEquals(mapOf("success" to true), host.call("printTcp", job("job-1"))!!.value)
        assertEquals(listOf(mapOf("printerUuid" to "net-1", "jobUuid" to "job-1")), host.events("onPrintSuccess"))
        val ticket = printed()
        assertTrue(ticket.startsWith("\u001B@\u001Bt\u0010"))
        // The line holds 42 characters, and the big font doubles each width. So "CAFE" takes 8
        // columns, the pad is 42 − 8 = 34, and centring puts 17 spaces before it.
        assertTrue(ticket.contains(" ".repeat(17) + "\u001D!\u0011\u001BE\u0001CAFE\u001BE\u0000\u001D!\u0000"))
        // Two columns split the 42 characters 21/21: "Tea" plus 18 spaces, then 17 spaces plus
        // "1.50", which makes the 35 spaces between them.
        assertTrue(ticket.contains("\nTea" + " ".repeat(35) + "1.50\n"))
        // ESC a 1 centres the QR code, and then the model-2 command follows.
        assertTrue(ticket.contains("\u001Ba\u0001\u001D(k\u0004\u00001A2\u0000"))
        // The store command's length is the 3 data bytes + 3 = 6, followed by the print command.
        assertTrue(ticket.contains("\u001D(k\u0006\u00001P0r/1\u001D(k\u0003\u00001Q0"))
        // The feed is a single ESC J of 0xA0 (160 dots), since it is under 255, and the cut
        // follows it.
        assertTrue(ticket.endsWith("\u001BJ\u00A0\u001DV\u0001"))
    }

    @Test
    fun testTcpConnectionAnswersWhetherThePrinterListens() {
        assertEquals(true, host.call("testTcpConnection", mapOf("host" to "127.0.0.1", "port" to host.tcpPort))!!.value)
        // The port is closed again at once, so nothing listens there and the test must answer
        // false.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(false, host.call("testTcpConnection", mapOf("host" to "127.0.0.1", "port" to closedPort))!!.value)
    }

    @Test
    fun autoCutAndCashboxOptionsAreRead() {
        host.call("printTcp", job("no-cut", "autoCut" to false))
        assertFalse(printed().contains("\u001DV"))
        host.call("printTcp", job("drawer", "openCashbox" to true))
        // The cash drawer pulse ESC p follows the cut at the end of the job.
        assertTrue(printed().endsWith("\u001DV\u0001\u001Bp\u0000\u0019\u00FA"))
    }

    @Test
    fun twoJobsForOnePrinterBothPrintInTurn() {
        // Both jobs are sent before either reply arrives. The check below expects the first to
        // print before the second.
        val first = host.send("printTcp", job("job-1", "payload" to "[L]first\n"))
        val second = host.send("printTcp", job("job-2", "payload" to "[L]second\n"))
        assertTrue(host.loop(10_000) { first() != null && second() != null })
        assertEquals(mapOf("success" to true), first()!!.value)
        assertEquals(mapOf("success" to true), second()!!.value)
        val tickets = printed()
        assertTrue(tickets.indexOf("first") in 0 until tickets.indexOf("second"))
    }

    @Test
    fun failuresReplyAndReportTheirErrorCodes() {
        // A missing host is a channel error carrying INVALID_ARGS and the message.
        val noHost = host.call("printTcp", job("j") - "host")!!
        assertEquals("INVALID_ARGS", noHost.errorCode)
        assertEquals("host is required", noHost.value)

        val closedPort = ServerSocket(0).use { it.localPort }
        val refused = host.call("printTcp", job("refused", "port" to closedPort))!!.value as Map<*, *>
        assertEquals(false, refused["success"])
        val failed = host.events("onPrintFailed").single() as Map<*, *>
        // A refused connection is reported with errorCode 1.
        assertEquals(1, failed["errorCode"])
        assertEquals(refused["error"], failed["errorMessage"])

        host.call("printTcp", job("bad-encoding", "encoding" to "no-such-charset"))
        // events("onPrintFailed", 2) waits for the second failure, which reports an unknown
        // encoding with errorCode 3.
        assertEquals(3, (host.events("onPrintFailed", 2)[1] as Map<*, *>)["errorCode"])
    }
}

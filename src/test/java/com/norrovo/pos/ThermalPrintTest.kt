/*
 * Drives the ESC/POS helpers of ThermalPrint straight over a TCP connection to Host's network
 * printer, without the channel. For that reason the module is never set up.
 */
package com.norrovo.pos

import com.dantsu.escposprinter.connection.tcp.TcpConnection
import com.norrovo.pos.thermal.ThermalPrint
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ThermalPrintTest : HostTest(setup = false) {
    @Test
    fun rawHelpersWriteTheirEscPosCommands() {
        val connection = TcpConnection("127.0.0.1", host.tcpPort, 5)
        ThermalPrint.printRawWithInit(connection, byteArrayOf(0x41), autoCut = true)
        ThermalPrint.printRawWithInit(connection, byteArrayOf(0x42), autoCut = false)
        ThermalPrint.openCashDrawer(connection)
        ThermalPrint.cutPaper(connection)
        ThermalPrint.feedPaper(connection, 3)
        connection.disconnect()
        // printRawWithInit puts ESC @ in front and adds GS V 0x42 0x00 only with autoCut. Then
        // come the drawer pulse ESC p, the cut and the feed ESC d 3.
        val expected = byteArrayOf(0x1B, 0x40, 0x41, 0x1D, 0x56, 0x42, 0x00) + byteArrayOf(0x1B, 0x40, 0x42) +
            byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()) + byteArrayOf(0x1D, 0x56, 0x42, 0x00) +
            byteArrayOf(0x1B, 0x64, 0x03)
        assertArrayEquals(expected, host.printed("network-${host.tcpPort}.bin"))
    }
}

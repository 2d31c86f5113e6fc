package com.norrovo.pos

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.norrovo.pos.thermal.Consts
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host of the app under Robolectric: the phone's Bluetooth (on, permissions granted, one
 * bonded printer and one more that discovery finds), its USB (one printer attached without
 * permission, and the user who answers the permission request) and a network printer on
 * 127.0.0.1. Each printer is a stand-in that keeps what it receives in target/printers/.
 * It also plays the Dart side: it sends calls over the channel and collects the events.
 */
class Host(port: Int = 0, allowUsb: Boolean = true) : Closeable {
    val app = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val bonded: BluetoothDevice = adapter.getRemoteDevice(BONDED_MAC)
    val found: BluetoothDevice = adapter.getRemoteDevice(FOUND_MAC)
    val usbManager: UsbManager = app.getSystemService(UsbManager::class.java)!!
    val usbPrinter = usbDevice("/dev/bus/usb/001/002", 1208, 514, UsbConstants.USB_CLASS_PRINTER, "TM-T20")
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val tcpPort = server.localPort
    val events = CopyOnWriteArrayList<MethodCall>()
    var onEvent: (MethodCall) -> Unit = {}
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()

    init {
        File(PRINTERS).apply { deleteRecursively(); mkdirs() }
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(bonded).setName("PT-210 Kitchen")
        shadowOf(found).setName("MTP-II Bar")
        shadowOf(adapter).setBondedDevices(setOf(bonded))
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter, false)
        HostUsbManager.allow = allowUsb
        thread(isDaemon = true) {
            try {
                while (true) keep("network-$tcpPort.bin", server.accept().getInputStream())
            } catch (e: IOException) {
                // The server is closed.
            }
        }
        controller.setup()
        activity.flutterEngine!!.dartExecutor.dartListener = { _, call -> events += call; onEvent(call) }
    }

    /** Sends a call as Dart does and waits for its reply: null when none comes in time. */
    fun call(method: String, arguments: Any? = null, timeoutMs: Long = 10_000): Reply? {
        val reply = send(method, arguments)
        loop(timeoutMs) { reply() != null }
        if (adapter.isDiscovering) discover()
        return reply()
    }

    /** Sends a call as Dart does without waiting: the answer reads its reply once it has come. */
    fun send(method: String, arguments: Any? = null): () -> Reply? {
        var reply: Reply? = null
        activity.flutterEngine!!.dartExecutor.sendFromDart(Consts.CHANNEL_NAME, MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = Reply(result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = Reply(errorMessage, errorCode)
                }
                override fun notImplemented() { reply = Reply(null, "NOT_IMPLEMENTED") }
            })
        return { reply }
    }

    /** Runs the main looper until [done] or the time is up; false when the time ran out. */
    fun loop(timeoutMs: Long = 5_000, done: () -> Boolean = { false }): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) return false
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        return true
    }

    /** The events named [name] that have arrived, waiting up to 5 s for [count] of them. */
    fun events(name: String, count: Int = 1): List<Any?> {
        loop { events.count { it.method == name } >= count }
        return events.filter { it.method == name }.map { it.arguments }
    }

    /** What the printer kept in [file] received, once it has stopped arriving. */
    fun printed(file: String): ByteArray {
        val kept = File(PRINTERS, file)
        loop {
            val before = kept.length()
            Thread.sleep(100)
            before > 0 && kept.length() == before
        }
        return if (kept.exists()) kept.readBytes() else ByteArray(0)
    }

    /** The phone's answer to a discovery the app started: started, one printer found, finished. */
    private fun discover() {
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        adapter.cancelDiscovery()
        ShadowLooper.idleMainLooper()
    }

    fun broadcastUsb(action: String) {
        app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, usbPrinter))
        ShadowLooper.idleMainLooper()
    }

    override fun close() {
        server.close()
    }

    class Reply(val value: Any?, val errorCode: String? = null) {
        override fun toString() = if (errorCode == null) "$value" else "error $errorCode: $value"
    }

    companion object {
        const val PRINTERS = "target/printers"
        const val BONDED_MAC = "00:11:22:33:44:55"
        const val FOUND_MAC = "66:77:88:99:AA:BB"

        /** Keeps what arrives on [input] in the printer file [name], on a thread of its own. */
        fun keep(name: String, input: InputStream) = thread(isDaemon = true) {
            FileOutputStream(File(PRINTERS, name), true).use { out ->
                try {
                    input.copyTo(out)
                } catch (e: IOException) {
                    // The connection is gone.
                }
            }
        }

        fun usbDevice(name: String, vendorId: Int, productId: Int, interfaceClass: Int, product: String): UsbDevice {
            val usbInterface = UsbInterface(0, 0, product, interfaceClass, 1, 2)
            usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            val configuration = UsbConfiguration(1, "cfg", 0x80, 50)
            configuration.setInterfaces(arrayOf(usbInterface))
            return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", product, "1.00",
                arrayOf(configuration), "SN-$productId", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?) = "SN-$productId"
                })
        }
    }
}

/** A test of the app under a fresh Host, with the module set up unless [setup] is false. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest(private val setup: Boolean = true) {
    lateinit var host: Host

    @Before
    fun start() {
        host = Host()
        if (setup) host.call("setup")
    }

    @After
    fun stop() = host.close()
}

/** Each RFCOMM socket is a Bluetooth printer stand-in that keeps what it receives. */
@Implements(BluetoothDevice::class)
class HostBluetoothDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java).also { sockets += it }
        Host.keep("bluetooth-${device.address.replace(':', '_')}.bin", shadowOf(socket).outputStreamSink)
        return socket
    }

    companion object {
        val sockets = CopyOnWriteArrayList<BluetoothSocket>()
    }
}

/** Opens USB connections as named printers, and answers the app's permission request as the user. */
@Implements(UsbManager::class)
class HostUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection =
        super.openDevice(device).also { opened[it] = "usb-${device.vendorId}-${device.productId}.bin" }

    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        // Android 14 refuses, for apps that target it, a mutable PendingIntent of an implicit intent.
        check(RuntimeEnvironment.getApplication().applicationInfo.targetSdkVersion < 34 ||
            shadowOf(pendingIntent).isImmutable || shadowOf(pendingIntent).savedIntent.`package` != null) { "Implicit intent in a mutable PendingIntent" }
        Handler(Looper.getMainLooper()).post {
            if (allow) grantPermission(device)
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
        }
    }

    companion object {
        @Volatile
        var allow = true
        val opened = ConcurrentHashMap<UsbDeviceConnection, String>()
    }
}

/** A claimed USB connection is a USB printer stand-in that keeps what it receives. */
@Implements(UsbDeviceConnection::class)
class HostUsbDeviceConnection : ShadowUsbDeviceConnection() {
    @RealObject
    private lateinit var connection: UsbDeviceConnection
    private var received: InputStream? = null

    @Implementation
    override fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean =
        super.claimInterface(usbInterface, force).also {
            received = outgoingDataStream.also { Host.keep(HostUsbManager.opened[connection] ?: "usb.bin", it) }
        }

    /** The printer takes what is still in the pipe before the interface goes. */
    @Implementation
    override fun releaseInterface(usbInterface: UsbInterface): Boolean {
        while ((received?.available() ?: 0) > 0) Thread.sleep(5)
        return super.releaseInterface(usbInterface)
    }
}

/*
 * Drives ESC/POS thermal printers over USB. It lists attached printers, keeps one cached
 * connection per vendor|product key, and runs print jobs for the same key one at a time. A print
 * call takes that key's single-permit semaphore, finds or reuses the connection, and asks for USB
 * permission when needed, waiting for the broadcast answer. It then connects, hands the job to
 * ThermalPrint and emits a success or failure event. One receiver, registered by setup, handles
 * permission results and attach/detach broadcasts, and destroy unregisters it and closes every
 * cached connection.
 */
package com.norrovo.pos.thermal

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.dantsu.escposprinter.connection.usb.UsbConnection
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Holds the state that print shares with the broadcast receiver: cached connections, per-key
 * semaphores and waiting permission callbacks, all keyed by the string from getConnectionKey.
 */
class ManagerUSB(private val context: Context, private val eventEmitter: EventEmitter) {
    /**
     * Nullable because of the safe cast, and every use goes through ?. so a null manager counts as
     * permission not held.
     */
    private val usbManager: UsbManager? = context.getSystemService(Context.USB_SERVICE) as? UsbManager
    /**
     * Filled by getUsbConnection and emptied on print failure, detach, disconnect and destroy.
     */
    private val usbConnections = ConcurrentHashMap<String, UsbConnection>()
    /**
     * One semaphore per key, so jobs for the same printer run one at a time while jobs for
     * different keys can overlap.
     */
    private val printerSemaphores = ConcurrentHashMap<String, Semaphore>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // USB Permission handling
    private var usbReceiver: BroadcastReceiver? = null
    /**
     * The receiver invokes and removes an entry when the permission broadcast for its key arrives;
     * a second request for the same key replaces the stored callback.
     */
    private val pendingPermissionCallbacks = ConcurrentHashMap<String, (Boolean) -> Unit>()
    
    companion object {
        // Used both in the PendingIntent sent with the permission request and in the receiver's
        // filter, so the two must match.
        private const val ACTION_USB_PERMISSION = "com.norrovo.pos.USB_PERMISSION"
    }
    
    /**
     * Setup USB receiver for permission handling
     */
    fun setup() {
        Helper.log("USB: Setting up USB receiver")
        // Stops a second registration when setup runs again; destroy sets the field back to null
        // so a later setup registers afresh.
        if (usbReceiver == null) {
            usbReceiver = createUsbReceiver()
            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(ACTION_USB_PERMISSION)
            }
            // From API 33 the receiver is registered as not exported: it still gets the system's
            // attach/detach broadcasts and the app's own permission result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(usbReceiver, filter)
            }
        }
    }
    
    /**
     * Get list of available USB printer devices
     */
    fun getUsbDevices(): List<Map<String, Any>> {
        Helper.log("USB: Getting USB devices")
        // Each entry is a plain map of strings, ints and a list of interface maps, with no Android
        // USB objects in it.
        val devices = mutableListOf<Map<String, Any>>()
        
        try {
            val connections = UsbPrintersConnections(context).list
            // A null list leaves the result empty, and connections whose device is null are
            // skipped.
            connections?.forEach { connection ->
                connection.device?.let { device ->
                    val interfaces = mutableListOf<Map<String, Any>>()
                    for (i in 0 until device.interfaceCount) {
                        val usbInterface = device.getInterface(i)
                        interfaces.add(mapOf(
                            "id" to usbInterface.id,
                            "interfaceClass" to usbInterface.interfaceClass,
                            "interfaceSubclass" to usbInterface.interfaceSubclass,
                            "interfaceProtocol" to usbInterface.interfaceProtocol
                        ))
                    }
                    
                    // deviceName falls back to "USB Printer" when no product name is reported;
                    // vendorId and productId are what print and disconnect take back.
                    devices.add(mapOf(
                        "connectionMode" to "USB",
                        "deviceName" to (device.productName ?: "USB Printer"),
                        "vendorId" to device.vendorId,
                        "productId" to device.productId,
                        "deviceClass" to device.deviceClass,
                        "interfaces" to interfaces
                    ))
                    
                    Helper.log("USB: Found device: ${device.productName} (${device.vendorId}|${device.productId})")
                }
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so callers get the devices gathered so far,
            // possibly none, instead of an exception.
            Helper.logError("USB: Error getting devices", e)
        }
        
        return devices
    }
    
    /**
     * Get custom connection key for USB device
     */
    private fun getConnectionKey(vendorId: Int, productId: Int): String {
        // Vendor 1208 and product 514 give "1208|514"; two attached devices of the same model
        // share one key, hence one cached connection and one semaphore.
        return "$vendorId|$productId"
    }
    
    /**
     * Get UsbConnection for given vendor and product ID
     */
    private fun getUsbConnection(vendorId: Int, productId: Int): UsbConnection {
        val connectionKey = getConnectionKey(vendorId, productId)
        Helper.log("USB: Getting connection for $connectionKey")
        
        // The lookup runs only for a key with no cached connection; if the lambda throws,
        // ConcurrentHashMap stores nothing and the exception propagates, so the next call searches
        // again.
        return usbConnections.computeIfAbsent(connectionKey) {
            try {
                val connections = UsbPrintersConnections(context).list
                // The first listed connection whose device matches both IDs is taken; a null
                // device never matches.
                val connection = connections?.find { conn ->
                    conn.device?.let { device ->
                        device.vendorId == vendorId && device.productId == productId
                    } ?: false
                }
                connection ?: throw IllegalArgumentException("USB device not found: $connectionKey")
            } catch (e: Exception) {
                Helper.logError("USB: Error creating connection for $connectionKey", e)
                // Rethrown after logging so print's catch reports the failure.
                throw e
            }
        }
    }
    
    /**
     * Get semaphore for printer
     */
    private fun getSemaphore(key: String): Semaphore {
        // computeIfAbsent gives concurrent callers for the same key the same instance.
        return printerSemaphores.computeIfAbsent(key) { Semaphore(1) }
    }
    
    /**
     * Request USB permission
     */
    private fun requestPermission(device: UsbDevice, callback: (Boolean) -> Unit) {
        val connectionKey = getConnectionKey(device.vendorId, device.productId)
        Helper.log("USB: Requesting permission for $connectionKey")
        
        // An already granted device is answered at once, with no dialog, broadcast or stored
        // callback.
        if (usbManager?.hasPermission(device) == true) {
            callback(true)
            return
        }
        
        // Stored before the request is sent, so the broadcast always finds the entry by the
        // device's key.
        pendingPermissionCallbacks[connectionKey] = callback
        val permissionIntent = PendingIntent.getBroadcast(
            context,
            0,
            // Aimed at this app: from Android 14 a mutable PendingIntent may not hold an implicit intent.
            Intent(ACTION_USB_PERMISSION).apply {
                setPackage(context.packageName)
                // The receiver rebuilds the key from this device's vendor and product IDs.
                putExtra(UsbManager.EXTRA_DEVICE, device)
            },
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 a PendingIntent must declare mutability; it must be mutable so the
                // system can add the grant result extra.
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
        )
        
        // The answer arrives asynchronously in the receiver's ACTION_USB_PERMISSION branch.
        usbManager?.requestPermission(device, permissionIntent)
    }
    
    /**
     * Print to USB printer
     */
    suspend fun print(
        vendorId: Int,
        productId: Int,
        printerUuid: String?,
        jobUuid: String?,
        printParams: PrintParams
    ) {
        val connectionKey = getConnectionKey(vendorId, productId)
        Helper.log("USB: [print] Starting print job $jobUuid for printer $printerUuid ($connectionKey)")
        
        val semaphore = getSemaphore(connectionKey)
        
        // acquire suspends the job, not the calling thread, until the previous job for this key
        // releases; it comes before the try so that only a permit that was taken is released.
        semaphore.acquire()
        try {
            Helper.log("USB: [print] Acquired semaphore for $connectionKey")
            
            // The lookup, permission wait, connect and print all run while the permit is held, so
            // a second job for this printer waits even while the first awaits the user's
            // permission answer.
            withContext(Dispatchers.IO) {
                val connection = getUsbConnection(vendorId, productId)
                    ?: throw IllegalStateException("Could not get USB connection for $connectionKey")
                
                val device = connection.device ?: throw IllegalStateException("USB device not found")
                
                // Check permission
                if (usbManager?.hasPermission(device) != true) {
                    // Suspends until the receiver passes on the user's choice.
                    val hasPermission = suspendCancellableCoroutine<Boolean> { cont ->
                        requestPermission(device) { granted ->
                            cont.resume(granted)
                        }
                    }
                    
                    if (!hasPermission) {
                        // A denial becomes a SecurityException, which the catch below turns into a
                        // failure event.
                        throw SecurityException("USB permission not granted")
                    }
                }
                
                // Connect if needed
                if (!connection.isConnected) {
                    Helper.log("USB: [print] Connecting to $connectionKey")
                    // A cached connection stays open between jobs, so only the first job, or one
                    // after a cleanup, opens it.
                    connection.connect()
                }
                
                // Print
                ThermalPrint.print(connection, printParams)
                
                Helper.log("USB: [print] Print successful for job $jobUuid")
                // Reached only if ThermalPrint.print returned without throwing.
                eventEmitter.emit(Consts.EVENT_PRINT_SUCCESS, mapOf(
                    "printerUuid" to printerUuid,
                    "jobUuid" to jobUuid
                ))
            }
        } catch (e: Exception) {
            Helper.logError("USB: [print] Print failed for job $jobUuid", e)
            
            // Clean up on error
            usbConnections.remove(connectionKey)?.disconnect()
            
            // By now the cached connection has been dropped and disconnected, so the next job
            // looks the printer up and connects afresh; a null message is reported as "Unknown
            // error".
            eventEmitter.emit(Consts.EVENT_PRINT_FAILED, mapOf(
                "printerUuid" to printerUuid,
                "jobUuid" to jobUuid,
                "errorCode" to Helper.getErrorCodeFromException(e),
                "errorMessage" to (e.message ?: "Unknown error")
            ))
            // Rethrown after the event, so the caller sees the failure as well as the listeners.
            throw e
        } finally {
            // Runs on success and failure alike, letting the next waiting job for this key go
            // ahead.
            semaphore.release()
            Helper.log("USB: [print] Released semaphore for $connectionKey")
        }
    }
    
    /**
     * Create broadcast receiver for USB events
     */
    private fun createUsbReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Each branch reads the device from EXTRA_DEVICE, using the typed getter from API
                // 33 and the older one before.
                when (intent.action) {
                    ACTION_USB_PERMISSION -> {
                        // Locks on the receiver object, so permission broadcasts are handled one
                        // after another.
                        synchronized(this) {
                            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                            } else {
                                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                            }
                            // A missing grant extra counts as denied.
                            val permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            
                            device?.let {
                                val connectionKey = getConnectionKey(it.vendorId, it.productId)
                                Helper.log("USB: Permission for $connectionKey: $permission")
                                // Invoking the callback resumes the waiting print job; a broadcast
                                // for a key with no stored callback only logs.
                                pendingPermissionCallbacks[connectionKey]?.invoke(permission)
                                pendingPermissionCallbacks.remove(connectionKey)
                            }
                        }
                    }
                    
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                        } else {
                            intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        }
                        device?.let {
                            Helper.log("USB: Device attached: ${it.productName}")
                            // Attach only reports the device; nothing is opened or cached.
                            eventEmitter.emit(Consts.EVENT_USB_DEVICE_ATTACHED, mapOf(
                                "vendorId" to it.vendorId,
                                "productId" to it.productId,
                                "deviceName" to (it.productName ?: "USB Printer")
                            ))
                        }
                    }
                    
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                        } else {
                            intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        }
                        device?.let {
                            // The key, rebuilt from the detached device's IDs, selects the cached
                            // connection to drop.
                            val connectionKey = getConnectionKey(it.vendorId, it.productId)
                            Helper.log("USB: Device detached: ${it.productName} ($connectionKey)")
                            
                            // Clean up
                            usbConnections.remove(connectionKey)?.disconnect()
                            
                            // Listeners hear of the detach only after the cached connection is
                            // gone, so a later print starts with a fresh lookup.
                            eventEmitter.emit(Consts.EVENT_USB_DEVICE_DETACHED, mapOf(
                                "vendorId" to it.vendorId,
                                "productId" to it.productId,
                                "deviceName" to (it.productName ?: "USB Printer")
                            ))
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Disconnect from USB device
     */
    fun disconnect(vendorId: Int, productId: Int) {
        val connectionKey = getConnectionKey(vendorId, productId)
        Helper.log("USB: Disconnecting from $connectionKey")
        
        try {
            // Without a cached entry this does nothing; after it, the next print for the key looks
            // the printer up again.
            usbConnections[connectionKey]?.disconnect()
            usbConnections.remove(connectionKey)
        } catch (e: Exception) {
            Helper.logError("USB: Error disconnecting from $connectionKey", e)
        }
    }
    
    /**
     * Clean up resources
     */
    fun destroy() {
        Helper.log("USB: Cleaning up resources")
        
        // Cancel all coroutines
        scope.cancel()
        
        // Unregister receiver
        try {
            // A throw from unregisterReceiver is swallowed; clearing the field lets setup register
            // again.
            usbReceiver?.let { context.unregisterReceiver(it) }
            usbReceiver = null
        } catch (e: Exception) {
            // Receiver might not be registered
        }
        
        // Close all connections
        usbConnections.forEach { (key, connection) ->
            try {
                // Each connection is closed in its own try so one failure does not stop the rest;
                // the map is cleared afterwards regardless.
                connection.disconnect()
            } catch (e: Exception) {
                Helper.logError("USB: Error disconnecting $key", e)
            }
        }
        usbConnections.clear()
        
        // Clear semaphores
        printerSemaphores.clear()
        
        // Clear callbacks
        pendingPermissionCallbacks.clear()
    }
}

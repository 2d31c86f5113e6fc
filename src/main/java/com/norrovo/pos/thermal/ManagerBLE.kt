/*
 * Runs Bluetooth printer work for the POS module: it scans for nearby devices through a broadcast
 * receiver, lists bonded devices followed by those found in the scan, and sends print jobs to a
 * printer by MAC address. The three print paths share one single-permit semaphore per MAC, so jobs
 * to the same printer run one after another while different printers print in parallel. print and
 * printTestPage reuse a pooled BluetoothConnection per MAC, while printRawBytes builds a new
 * connection for each job. Failed jobs emit a failure event through the EventEmitter and then
 * rethrow to the caller. destroy unregisters the receiver, disconnects the pooled connections and
 * clears every map.
 */
package com.norrovo.pos.thermal

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Manager for Bluetooth thermal printers.
 * Handles discovery, connections, and print jobs with connection pooling.
 */
class ManagerBLE(
    private val context: Context,
    private val eventEmitter: EventEmitter
) {
    /**
     * The as? cast gives null when the service is missing, and the adapter is then null too; the
     * methods reach it through ?. so a device without Bluetooth gets false, an empty list or an
     * error map instead of an exception.
     */
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    // Connection pools: MAC address -> Connection instance
    private val bluetoothConnections = ConcurrentHashMap<String, BluetoothConnection>()
    // Semaphores for concurrency control: MAC address -> Semaphore
    private val printerSemaphores = ConcurrentHashMap<String, Semaphore>()

    // Discovery state
    private var isDiscovering = false
    /**
     * Filled by the receiver on each ACTION_FOUND and keyed by MAC, so a device found twice keeps
     * one entry; emptied at every startDiscovery and in destroy, and read by getBleDevices.
     */
    private val discoveredDevices = ConcurrentHashMap<String, BluetoothDevice>()
    /**
     * Non-null means the receiver is registered with the context; startDiscovery checks it to
     * avoid registering twice, and destroy unregisters it and sets it back to null.
     */
    private var discoveryReceiver: BroadcastReceiver? = null

    // Coroutine scope for async operations
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Check if Bluetooth is enabled on the device.
     */
    fun checkBleEnabled(): Boolean {
        // A null adapter counts as disabled.
        return bluetoothAdapter?.isEnabled == true
    }

    /**
     * Start Bluetooth discovery for printers.
     * Results are emitted via onBleDeviceFound events.
     */
    fun startDiscovery(): Map<String, Any?> {
        Helper.log("BLE: [discovery] Starting discovery")

        // Permissions are checked before the adapter, so a device with no adapter still reports
        // the permission error first when permissions are missing.
        if (!hasBluetoothPermissions()) {
            Helper.logWarn("BLE: [discovery] Missing Bluetooth permissions")
            return mapOf("success" to false, "error" to "Missing Bluetooth permissions")
        }

        val adapter = bluetoothAdapter ?: run {
            Helper.logWarn("BLE: [discovery] Bluetooth adapter not available")
            return mapOf("success" to false, "error" to "Bluetooth not available")
        }

        if (!adapter.isEnabled) {
            Helper.logWarn("BLE: [discovery] Bluetooth is disabled")
            return mapOf("success" to false, "error" to "Bluetooth is disabled")
        }

        // Clear previous discoveries
        discoveredDevices.clear()

        // Register receiver if not already registered
        if (discoveryReceiver == null) {
            // The receiver is created and registered only on the first call, or the first call
            // after destroy; later calls reuse it, so repeated scans don't stack receivers or
            // duplicate events.
            discoveryReceiver = createDiscoveryReceiver()
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            context.registerReceiver(discoveryReceiver, filter)
        }

        // Start discovery
        try {
            // A scan already running is cancelled first so the new scan starts fresh against the
            // list just cleared.
            if (adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
            // startDiscovery returns false when the scan can't start; that value becomes both
            // isDiscovering and the "success" entry, with no "error" key in that case.
            val started = adapter.startDiscovery()
            isDiscovering = started
            Helper.log("BLE: [discovery] Discovery started: $started")
            return mapOf("success" to started)
        } catch (e: SecurityException) {
            Helper.logError("BLE: [discovery] Security exception", e)
            return mapOf("success" to false, "error" to "Permission denied")
        }
    }

    /**
     * Stop Bluetooth discovery.
     */
    fun stopDiscovery() {
        Helper.log("BLE: [discovery] Stopping discovery")
        try {
            // The flag is reset only when the cancel call doesn't throw a SecurityException.
            bluetoothAdapter?.cancelDiscovery()
            isDiscovering = false
        } catch (e: SecurityException) {
            Helper.logError("BLE: [discovery] Error stopping discovery", e)
        }
    }

    /**
     * Get list of paired/bonded Bluetooth devices,
     * followed by discovered devices that are not already listed.
     */
    fun getBleDevices(): List<Map<String, Any?>> {
        Helper.log("BLE: Getting paired devices")
        val devices = mutableListOf<Map<String, Any?>>()

        // Missing permissions give the same empty list as having no devices, so callers can't tell
        // the two apart from the result.
        if (!hasBluetoothPermissions()) {
            Helper.logWarn("BLE: Missing permissions for getting devices")
            return devices
        }

        try {
            // Get bonded (paired) devices
            val bondedDevices = bluetoothAdapter?.bondedDevices ?: emptySet()

            // Each entry uses the same keys as the found event plus connectionMode "BLE"; a null
            // name becomes "Unknown" and a null Bluetooth class gives null for both class keys.
            bondedDevices.forEach { device ->
                devices.add(
                    mapOf(
                        "connectionMode" to "BLE",
                        "deviceName" to (device.name ?: "Unknown"),
                        "macAddress" to device.address,
                        "majDeviceCl" to device.bluetoothClass?.majorDeviceClass,
                        "deviceCl" to device.bluetoothClass?.deviceClass
                    )
                )
                Helper.log("BLE: Found paired device: ${device.name} (${device.address})")
            }

            // Also include discovered devices that aren't already paired
            discoveredDevices.forEach { (mac, device) ->
                if (devices.none { it["macAddress"] == mac }) {
                    // The MAC check scans the list built so far, so a printer that is both bonded
                    // and discovered appears once, with its bonded entry, e.g. a bonded and a
                    // discovered entry for the same MAC give one row.
                    devices.add(
                        mapOf(
                            "connectionMode" to "BLE",
                            "deviceName" to (device.name ?: "Unknown"),
                            "macAddress" to mac,
                            "majDeviceCl" to device.bluetoothClass?.majorDeviceClass,
                            "deviceCl" to device.bluetoothClass?.deviceClass
                        )
                    )
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException partway through keeps the entries added before it, so the list
            // returned can be partial.
            Helper.logError("BLE: Error getting devices", e)
        }

        return devices
    }

    /**
     * Get or create a Bluetooth connection for a printer.
     */
    private fun getBleConnection(macAddress: String): BluetoothConnection {
        Helper.log("BLE: Getting connection for $macAddress")
        // computeIfAbsent stores at most one connection per MAC; if the lambda throws, for a null
        // adapter or a malformed address, nothing is stored and the exception reaches the caller's
        // catch. The connection is not opened here; callers connect it.
        return bluetoothConnections.computeIfAbsent(macAddress) {
            try {
                val device = bluetoothAdapter?.getRemoteDevice(macAddress)
                    ?: throw IllegalArgumentException("Device not found: $macAddress")
                BluetoothConnection(device)
            } catch (e: Exception) {
                Helper.logError("BLE: Error creating connection for $macAddress", e)
                throw e
            }
        }
    }

    /**
     * Get or create a semaphore for a printer (ensures sequential job processing).
     */
    private fun getSemaphore(macAddress: String): Semaphore {
        // One permit per MAC means print, printRawBytes and printTestPage all wait on the same
        // semaphore, so even different job kinds never overlap on one printer.
        return printerSemaphores.computeIfAbsent(macAddress) {
            Semaphore(1) // One job at a time per printer
        }
    }

    /**
     * Print a job to a Bluetooth printer.
     */
    suspend fun print(
        macAddress: String,
        printerUuid: String,
        jobUuid: String,
        printParams: PrintParams
    ) {
        Helper.log("BLE: [print] Starting print job $jobUuid for printer $printerUuid ($macAddress)")

        val semaphore = getSemaphore(macAddress)

        // acquire suspends the job, not the caller's thread, until the previous job for this MAC
        // has released; it comes before the try so that only a permit that was taken is released.
        semaphore.acquire()
        try {
            Helper.log("BLE: [print] Acquired semaphore for $macAddress")

            // Connecting and writing are blocking socket calls, so they run on the IO pool while
            // the permit is held.
            withContext(Dispatchers.IO) {
                // The pooled connection is created on first use and reused by later jobs until a
                // failure or test print drops it.
                val connection = getBleConnection(macAddress)
                    ?: throw IllegalStateException("Could not get Bluetooth connection for $macAddress")

                // Connect if needed
                if (!connection.isConnected) {
                    Helper.log("BLE: [print] Connecting to $macAddress")
                    // Connects only when the pooled connection is new or has dropped; a connection
                    // still open from an earlier job is used as is.
                    connection.connect()
                }

                // Print using Escpos
                ThermalPrint.print(connection, printParams)

                Helper.log("BLE: [print] Print successful for job $jobUuid")

                // Emit success event
                eventEmitter.emit(
                    Consts.EVENT_PRINT_SUCCESS,
                    mapOf("printerUuid" to printerUuid, "jobUuid" to jobUuid)
                )
            }
        } catch (e: Exception) {
            // Any failure, including creating or connecting the connection, lands here.
            Helper.logError("BLE: [print] Print failed for job $jobUuid", e)

            // Remove potentially broken connection
            bluetoothConnections.remove(macAddress)?.disconnect()

            // Emit failure event
            eventEmitter.emit(
                Consts.EVENT_PRINT_FAILED,
                mapOf(
                    "printerUuid" to printerUuid,
                    "jobUuid" to jobUuid,
                    "errorCode" to Helper.getErrorCodeFromException(e),
                    "errorMessage" to (e.message ?: "Unknown error")
                )
            )
            throw e
        } finally {
            // The release runs on success, failure and cancellation alike, which lets the next
            // waiting job for this MAC start.
            semaphore.release()
            Helper.log("BLE: [print] Released semaphore for $macAddress")
        }
    }

    /**
     * Print raw ESC/POS bytes to a Bluetooth printer.
     * Creates a new connection for this job instead of using the pool.
     */
    suspend fun printRawBytes(
        macAddress: String,
        printerUuid: String,
        jobUuid: String,
        bytes: ByteArray,
        autoCut: Boolean = false
    ) {
        Helper.log("BLE: [printRaw] ========================================")
        Helper.log("BLE: [printRaw] Starting raw print job")
        Helper.log("BLE: [printRaw] Job UUID: $jobUuid")
        Helper.log("BLE: [printRaw] Printer UUID: $printerUuid")
        Helper.log("BLE: [printRaw] MAC: $macAddress")
        Helper.log("BLE: [printRaw] Bytes: ${bytes.size}")
        Helper.log("BLE: [printRaw] ========================================")

        // This is the same semaphore as the pooled paths, so a raw job waits for any pooled job on
        // this printer and the reverse.
        val semaphore = getSemaphore(macAddress)

        Helper.log("BLE: [printRaw] Waiting for semaphore...")
        semaphore.acquire()
        try {
            Helper.log("BLE: [printRaw] Acquired semaphore for $macAddress")

            withContext(Dispatchers.IO) {
                Helper.log("BLE: [printRaw] Creating new Bluetooth connection...")
                // Create a FRESH connection for this print job
                val device = bluetoothAdapter?.getRemoteDevice(macAddress)
                    ?: throw IllegalStateException("Could not get Bluetooth device for $macAddress")

                Helper.log("BLE: [printRaw] Got remote device: ${device.name ?: "Unknown"}")
                // This connection is never put in bluetoothConnections, so disconnect, isConnected
                // and destroy never see it; only ThermalPrint.printRaw handles it.
                val connection = BluetoothConnection(device)
                Helper.log("BLE: [printRaw] Created BluetoothConnection")

                try {
                    // With autoCut the cut sequence is appended to a new array holding the
                    // payload, e.g. a 100-byte payload plus ThermalPrint.CUT_PAPER sends 100 bytes
                    // followed by the cut bytes; the caller's array is left unchanged.
                    ThermalPrint.printRaw(connection, if (autoCut) bytes + ThermalPrint.CUT_PAPER else bytes)
                    Helper.log("BLE: [printRaw] ✅ Print completed successfully!")

                    // Emit success event
                    eventEmitter.emit(
                        Consts.EVENT_PRINT_SUCCESS,
                        mapOf("printerUuid" to printerUuid, "jobUuid" to jobUuid)
                    )
                } catch (e: Exception) {
                    // The inner catch only logs and rethrows; the outer catch emits the failure
                    // event, so each failure is logged twice.
                    Helper.logError("BLE: [printRaw] ❌ ThermalPrint.printRaw failed", e)
                    throw e
                }
            }
        } catch (e: Exception) {
            // With no pooled entry involved, there is nothing to remove here, unlike print.
            Helper.logError("BLE: [printRaw] ❌ Print job failed: ${e.message}", e)

            // Emit failure event
            eventEmitter.emit(
                Consts.EVENT_PRINT_FAILED,
                mapOf(
                    "printerUuid" to printerUuid,
                    "jobUuid" to jobUuid,
                    "errorCode" to Helper.getErrorCodeFromException(e),
                    "errorMessage" to (e.message ?: "Unknown error")
                )
            )
            throw e
        } finally {
            semaphore.release()
            Helper.log("BLE: [printRaw] Released semaphore for $macAddress")
            Helper.log("BLE: [printRaw] ========================================")
        }
    }

    /**
     * Print a test page.
     */
    suspend fun printTestPage(macAddress: String, printerName: String = "Printer") {
        Helper.log("BLE: [testPrint] Starting test print to $macAddress")

        // Test pages take the same per-MAC permit, so they never interleave with a real job on
        // that printer.
        val semaphore = getSemaphore(macAddress)

        semaphore.acquire()
        try {
            Helper.log("BLE: [testPrint] Acquired semaphore for $macAddress")

            withContext(Dispatchers.IO) {
                // The test page goes through the pooled connection, creating it if needed.
                val connection = getBleConnection(macAddress)
                    ?: throw IllegalStateException("Could not get Bluetooth connection for $macAddress")

                ThermalPrint.printTestPage(connection, printerName)

                // Drop the pooled connection after the test print
                bluetoothConnections.remove(macAddress)

                // Removing the pool entry after the test page means the next job for this MAC
                // creates a new connection.
                Helper.log("BLE: [testPrint] Test print completed")
            }
        } catch (e: Exception) {
            Helper.logError("BLE: [testPrint] Test print failed", e)
            // The entry is also dropped on failure, so a broken connection isn't reused by the
            // next job.
            bluetoothConnections.remove(macAddress)
            throw e
        } finally {
            semaphore.release()
            Helper.log("BLE: [testPrint] Released semaphore for $macAddress")
        }
    }

    /**
     * Disconnect from a printer.
     */
    fun disconnect(macAddress: String) {
        Helper.log("BLE: [disconnect] Disconnecting from $macAddress")
        try {
            // If disconnect throws, the remove below is skipped and the entry stays in the pool;
            // the error is only logged.
            bluetoothConnections[macAddress]?.disconnect()
            bluetoothConnections.remove(macAddress)
            Helper.log("BLE: [disconnect] Disconnected from $macAddress")
        } catch (e: Exception) {
            Helper.logError("BLE: [disconnect] Error disconnecting from $macAddress", e)
        }
    }

    /**
     * Check if a printer is connected.
     */
    fun isConnected(macAddress: String): Boolean {
        // False when there is no pooled entry, e.g. after a failed job, after a test page, or for
        // a printer used only through printRawBytes.
        return bluetoothConnections[macAddress]?.isConnected == true
    }

    /**
     * Create broadcast receiver for Bluetooth discovery.
     */
    private fun createDiscoveryReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                        Helper.log("BLE: [discovery] Discovery started")
                        eventEmitter.emit(Consts.EVENT_BLE_DISCOVERY_STARTED, emptyMap<String, Any?>())
                    }
                    BluetoothDevice.ACTION_FOUND -> {
                        // Android 13 and up use the typed getParcelableExtra; older versions use
                        // the deprecated untyped form.
                        val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }

                        // An intent without a device extra is ignored.
                        device?.let {
                            try {
                                val mac = it.address
                                // A repeat find overwrites the stored device and emits the found
                                // event again, so listeners can get the same MAC more than once
                                // per scan.
                                discoveredDevices[mac] = it

                                Helper.log("BLE: [discovery] Found device: ${it.name} ($mac)")

                                eventEmitter.emit(
                                    Consts.EVENT_BLE_DEVICE_FOUND,
                                    mapOf(
                                        "deviceName" to (it.name ?: "Unknown"),
                                        "macAddress" to mac,
                                        "majDeviceCl" to it.bluetoothClass?.majorDeviceClass,
                                        "deviceCl" to it.bluetoothClass?.deviceClass
                                    )
                                )
                            } catch (e: SecurityException) {
                                Helper.logError("BLE: [discovery] Security exception accessing device", e)
                            }
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        Helper.log("BLE: [discovery] Discovery finished")
                        // The flag is cleared here as well as in stopDiscovery, so it follows the
                        // scan ending on its own.
                        isDiscovering = false
                        eventEmitter.emit(Consts.EVENT_BLE_DISCOVERY_FINISHED, emptyMap<String, Any?>())
                    }
                }
            }
        }
    }

    /**
     * Check if the app has necessary Bluetooth permissions.
     */
    private fun hasBluetoothPermissions(): Boolean {
        // On Android 12 and up both CONNECT and SCAN must be granted, so listing bonded devices
        // also fails when only SCAN is denied.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ requires BLUETOOTH_CONNECT and BLUETOOTH_SCAN (for discovery)
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            // Older versions use BLUETOOTH and BLUETOOTH_ADMIN
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) ==
                PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Cleanup resources when the module is destroyed.
     */
    fun destroy() {
        Helper.log("BLE: [destroy] Cleaning up resources")

        // A cancelled SupervisorJob can't be restarted, so this scope can't be used again once
        // destroy has run.
        scope.cancel()

        // Stop discovery
        stopDiscovery()

        // Unregister receiver
        try {
            // unregisterReceiver throws when the receiver isn't registered; that case is
            // swallowed, and the field then keeps its value.
            discoveryReceiver?.let { context.unregisterReceiver(it) }
            discoveryReceiver = null
        } catch (e: Exception) {
            // Receiver may not be registered
        }

        // Close all connections
        bluetoothConnections.forEach { (mac, connection) ->
            try {
                // Each disconnect has its own try, so one failing printer doesn't stop the others
                // from being closed.
                connection.disconnect()
            } catch (e: Exception) {
                Helper.logError("BLE: [destroy] Error disconnecting $mac", e)
            }
        }
        bluetoothConnections.clear()
        // A job holding a semaphore still releases its own reference; jobs started after this get
        // a new semaphore per MAC.
        printerSemaphores.clear()
        discoveredDevices.clear()

        Helper.log("BLE: [destroy] Cleanup complete")
    }
}

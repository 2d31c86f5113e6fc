/*
 * Routes Flutter method-channel calls to BLE, USB and TCP printer managers, which setup builds
 * around one shared event emitter. Every call except "setup" is refused with NOT_SETUP until setup
 * has run, and destroy tears the managers down and clears the flag so setup can run again. Print
 * and connection-test calls run in a coroutine scope on the main dispatcher and answer the channel
 * once the manager call returns, while device-listing and discovery calls answer immediately. A
 * failed print is reported as a success result holding a map with success false and the error
 * message, not as a channel error.
 */
package com.norrovo.pos.thermal

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Main module for thermal printer operations
 */
class NativeThermalPrinterModule(
    private val context: Context,
    private val methodChannel: MethodChannel
) : MethodChannel.MethodCallHandler {

    /**
     * The lateinit managers and emitter are assigned only in setup, and reading them earlier
     * throws; the isSetup check in onMethodCall keeps channel calls from reaching them first.
     */
    private lateinit var eventEmitter: EventEmitter
    private lateinit var managerBLE: ManagerBLE
    private lateinit var managerUSB: ManagerUSB
    private lateinit var managerTCP: ManagerTCP
    /**
     * This flag makes setup idempotent, lets onMethodCall reject calls made before setup, and is
     * cleared by destroy.
     */
    private var isSetup = false

    /**
     * SupervisorJob keeps one failing print coroutine from cancelling the scope or its sibling
     * jobs, so the scope can serve calls across several setup and destroy cycles.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * A second call only logs and returns, so the existing managers and any state they hold are
     * kept rather than replaced.
     */
    fun setup() {
        if (isSetup) {
            Helper.log("NativeThermalPrinterModule: Already setup")
            return
        }

        Helper.log("NativeThermalPrinterModule: Setting up")

        // The emitter is created first because every manager takes it in its constructor, so all
        // three report events through the same channel.
        eventEmitter = EventEmitter(methodChannel)
        managerBLE = ManagerBLE(context, eventEmitter)
        managerUSB = ManagerUSB(context, eventEmitter)
        managerTCP = ManagerTCP(eventEmitter)

        // Only the USB manager gets a separate setup step here; the BLE and TCP managers are used
        // as constructed.
        managerUSB.setup()

        // The flag is set last, so if any constructor or the USB setup throws, the module stays
        // unset and further calls still get NOT_SETUP.
        isSetup = true
        Helper.log("NativeThermalPrinterModule: Setup complete")
    }

    fun destroy() {
        Helper.log("NativeThermalPrinterModule: Destroying")

        // Cancelling the children first stops running print coroutines before their managers are
        // destroyed; the scope itself stays open for a later setup.
        scope.coroutineContext.cancelChildren()

        // destroy is public and can run before setup, when the lateinit managers are unassigned
        // and touching them would throw; this check skips them in that case.
        if (isSetup) {
            managerBLE.destroy()
            managerUSB.destroy()
            managerTCP.destroy()
            // Clearing the flag lets a later setup build fresh managers instead of returning
            // early.
            isSetup = false
        }

        Helper.log("NativeThermalPrinterModule: Destroyed")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Helper.log("NativeThermalPrinterModule: Method call: ${call.method}")

        // Setup must be called first for any other method
        if (!isSetup && call.method != "setup") {
            result.error("NOT_SETUP", "Module not setup. Call setup() first.", null)
            return
        }

        when (call.method) {
            "setup" -> {
                // Calling setup again through the channel still answers success, even though the
                // second call does nothing.
                setup()
                result.success(null)
            }

            "destroy" -> {
                destroy()
                result.success(null)
            }

            // BLE Printing
            "printBle" -> {
                // Arguments must arrive as a map; any other shape, or no arguments at all, gets
                // INVALID_ARGS before any manager is called.
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    result.error("INVALID_ARGS", "Invalid arguments for printBle", null)
                    return
                }

                val macAddress = args["macAddress"] as? String
                if (macAddress == null) {
                    result.error("INVALID_ARGS", "macAddress is required", null)
                    return
                }

                // A missing or non-string printerUuid or jobUuid is passed on to the manager as an
                // empty string rather than rejected.
                val printerUuid = args["printerUuid"] as? String ?: ""
                val jobUuid = args["jobUuid"] as? String ?: ""
                val params = PrintParams.fromMap(args)

                // The channel result is answered from inside the coroutine after print returns. A
                // thrown exception becomes {success=false, error=message}, and a null message
                // becomes "Unknown error".
                scope.launch {
                    try {
                        managerBLE.print(macAddress, printerUuid, jobUuid, params)
                        result.success(mapOf("success" to true))
                    } catch (e: Exception) {
                        result.success(mapOf("success" to false, "error" to (e.message ?: "Unknown error")))
                    }
                }
            }

            // TCP Printing
            "printTcp" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    result.error("INVALID_ARGS", "Invalid arguments for printTcp", null)
                    return
                }

                val host = args["host"] as? String
                if (host == null) {
                    result.error("INVALID_ARGS", "host is required", null)
                    return
                }

                // Any Number is accepted and truncated by toInt, so 9100.7 becomes 9100. A missing
                // or non-numeric value falls back to the default port, and timeout is handled the
                // same way.
                val port = (args["port"] as? Number)?.toInt() ?: Consts.DEFAULT_TCP_PORT
                val timeout = (args["timeout"] as? Number)?.toInt() ?: Consts.DEFAULT_TCP_TIMEOUT
                val printerUuid = args["printerUuid"] as? String ?: ""
                val jobUuid = args["jobUuid"] as? String ?: ""
                val params = PrintParams.fromMap(args)

                scope.launch {
                    try {
                        managerTCP.print(host, port, timeout, printerUuid, jobUuid, params)
                        result.success(mapOf("success" to true))
                    } catch (e: Exception) {
                        result.success(mapOf("success" to false, "error" to (e.message ?: "Unknown error")))
                    }
                }
            }

            // USB Printing
            "printUsb" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    result.error("INVALID_ARGS", "Invalid arguments for printUsb", null)
                    return
                }

                // vendorId and productId are required numbers, each converted with toInt; a
                // missing or non-numeric value gets INVALID_ARGS.
                val vendorId = (args["vendorId"] as? Number)?.toInt()
                if (vendorId == null) {
                    result.error("INVALID_ARGS", "vendorId is required", null)
                    return
                }

                val productId = (args["productId"] as? Number)?.toInt()
                if (productId == null) {
                    result.error("INVALID_ARGS", "productId is required", null)
                    return
                }

                val printerUuid = args["printerUuid"] as? String ?: ""
                val jobUuid = args["jobUuid"] as? String ?: ""
                val params = PrintParams.fromMap(args)

                scope.launch {
                    try {
                        managerUSB.print(vendorId, productId, printerUuid, jobUuid, params)
                        result.success(mapOf("success" to true))
                    } catch (e: Exception) {
                        result.success(mapOf("success" to false, "error" to (e.message ?: "Unknown error")))
                    }
                }
            }

            // BLE Device Management
            "startBleDiscovery" -> {
                // The return value of startDiscovery is sent to Flutter unchanged.
                result.success(managerBLE.startDiscovery())
            }

            "stopBleDiscovery" -> {
                managerBLE.stopDiscovery()
                result.success(null)
            }

            "getBleDevices" -> {
                result.success(managerBLE.getBleDevices())
            }

            "disconnectBle" -> {
                // A missing macAddress is not an error: nothing is disconnected and the call still
                // answers success.
                val macAddress = call.argument<String>("macAddress")
                if (macAddress != null) {
                    managerBLE.disconnect(macAddress)
                }
                result.success(null)
            }

            "isBleConnected" -> {
                val macAddress = call.argument<String>("macAddress")
                // With no macAddress the answer is simply false, the same as an unconnected
                // device.
                val connected = if (macAddress != null) managerBLE.isConnected(macAddress) else false
                result.success(connected)
            }

            "checkBleEnabled" -> {
                result.success(managerBLE.checkBleEnabled())
            }

            // USB Device Management
            "getUsbDevices" -> {
                result.success(managerUSB.getUsbDevices())
            }

            "disconnectUsb" -> {
                // Both ids are read as Int here, unlike printUsb, which accepts any Number. If
                // either is missing, no disconnect happens but success is still returned.
                val vendorId = call.argument<Int>("vendorId")
                val productId = call.argument<Int>("productId")
                if (vendorId != null && productId != null) {
                    managerUSB.disconnect(vendorId, productId)
                }
                result.success(null)
            }

            // Test printing
            "testPrintBle" -> {
                val macAddress = call.argument<String>("macAddress")
                if (macAddress == null) {
                    result.error("INVALID_ARGS", "macAddress is required", null)
                    return
                }
                // If no printerName is given, the test page uses "Printer".
                val printerName = call.argument<String>("printerName") ?: "Printer"
                scope.launch {
                    try {
                        managerBLE.printTestPage(macAddress, printerName)
                        result.success(mapOf("success" to true))
                    } catch (e: Exception) {
                        result.success(mapOf("success" to false, "error" to (e.message ?: "Unknown error")))
                    }
                }
            }

            "printRawBle" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    result.error("INVALID_ARGS", "Invalid arguments", null)
                    return
                }
                val macAddress = args["macAddress"] as? String
                if (macAddress == null) {
                    result.error("INVALID_ARGS", "macAddress is required", null)
                    return
                }
                // Bytes may arrive either as a byte array or as a list of numbers
                val bytes = args["bytes"] as? ByteArray
                    ?: (args["bytes"] as? List<*>)
                        ?.map { (it as Number).toByte() }
                        ?.toByteArray()
                // The value is null when the key is absent or holds neither type. Each list
                // element is narrowed with toByte, so [27, 200] becomes the bytes 27 and -56,
                // because only the low eight bits are kept.
                if (bytes == null) {
                    result.error("INVALID_ARGS", "bytes is required", null)
                    return
                }
                val printerUuid = args["printerUuid"] as? String ?: ""
                val jobUuid = args["jobUuid"] as? String ?: ""
                // Cutting after the raw bytes happens only when autoCut is explicitly true.
                val autoCut = args["autoCut"] as? Boolean ?: false

                scope.launch {
                    try {
                        managerBLE.printRawBytes(macAddress, printerUuid, jobUuid, bytes, autoCut)
                        result.success(mapOf("success" to true))
                    } catch (e: Exception) {
                        result.success(mapOf("success" to false, "error" to (e.message ?: "Unknown error")))
                    }
                }
            }

            "testTcpConnection" -> {
                val host = call.argument<String>("host")
                if (host == null) {
                    result.error("INVALID_ARGS", "host is required", null)
                    return
                }
                // Port and timeout are read as Int here, not as any Number as in printTcp, and
                // fall back to the same defaults.
                val port = call.argument<Int>("port") ?: Consts.DEFAULT_TCP_PORT
                val timeout = call.argument<Int>("timeout") ?: Consts.DEFAULT_TCP_TIMEOUT

                scope.launch {
                    // The Boolean from testConnection is returned directly, with no success map
                    // and no try block around the call.
                    val connected = managerTCP.testConnection(host, port, timeout)
                    result.success(connected)
                }
            }

            else -> result.notImplemented()
        }
    }
}

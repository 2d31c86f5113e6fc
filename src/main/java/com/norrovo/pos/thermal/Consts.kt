/*
 * Shared constants for the printer code: Helper tags its logs with TAG and maps exception messages
 * to the error codes and codes to text, and ManagerTCP sends the print event names through
 * EventEmitter.
 */
package com.norrovo.pos.thermal

/**
 * Constants for native thermal printer plugin
 */
object Consts {
    // Plugin identification
    const val CHANNEL_NAME = "com.norrovo.pos/thermal_printer"
    const val TAG = "NORROVO_THERMAL_PRINTER"
    
    // Error codes
    const val ERR_UNKNOWN = 0
    /**
     * Sent as errorCode in onPrintFailed; any code outside this list reads as Unknown error in
     * Helper.getErrorMessage.
     */
    const val ERR_BROKEN_CONNECTION = 1
    const val ERR_INVALID_FORMATTED_TEXT = 2
    const val ERR_BAD_SELECTED_ENCODING = 3
    const val ERR_INVALID_BARCODE = 4
    const val ERR_USB_DEVICE_NOT_FOUND = 5
    const val ERR_USB_PERMISSION_NOT_GRANTED = 6
    
    // Event names
    const val EVENT_BLE_DISCOVERY_STARTED = "onBleDiscoveryStarted"
    const val EVENT_BLE_DISCOVERY_FINISHED = "onBleDiscoveryFinished"
    const val EVENT_BLE_DEVICE_FOUND = "onBleDeviceFound"
    const val EVENT_USB_DEVICE_ATTACHED = "onUsbDeviceAttached"
    const val EVENT_USB_DEVICE_DETACHED = "onUsbDeviceDetached"
    /**
     * Both carry printerUuid and jobUuid; the failure event adds errorCode and errorMessage.
     */
    const val EVENT_PRINT_SUCCESS = "onPrintSuccess"
    const val EVENT_PRINT_FAILED = "onPrintFailed"
    
    // Default values
    const val DEFAULT_TCP_PORT = 9100
    const val DEFAULT_TCP_TIMEOUT = 30
    const val DEFAULT_MAX_ATTEMPTS = 3
    const val DEFAULT_PRINTER_DPI = 203
    const val DEFAULT_PRINTER_WIDTH_MM = 80f
    const val DEFAULT_PRINTER_CHARS_PER_LINE = 42
    const val DEFAULT_FEED_PAPER_MM = 20
    
    // Timeouts
    const val RETRY_DELAY_MS = 500L
}

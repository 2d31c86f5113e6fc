// Stand-in for the ESC/POS printer library's UsbPrintersConnections (the library is not served
// here), written from its callers: a connection for each attached device with a printer-class
// interface.
package com.dantsu.escposprinter.connection.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager

class UsbPrintersConnections(context: Context) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** Null where the device has no USB service. */
    val list: List<UsbConnection>?
        get() = usbManager?.let { manager ->
            manager.deviceList.values
                .filter { device ->
                    (0 until device.interfaceCount).any {
                        device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER
                    }
                }
                .map { UsbConnection(manager, it) }
        }
}

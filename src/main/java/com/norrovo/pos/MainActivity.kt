/*
 * Creates a method channel on the Flutter engine's messenger under Consts.CHANNEL_NAME, hands it
 * to a new thermal printer module, and makes that module the channel's call handler; onDestroy
 * destroys the module before the activity's own teardown.
 */
package com.norrovo.pos

import com.norrovo.pos.thermal.Consts
import com.norrovo.pos.thermal.NativeThermalPrinterModule
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Main activity that integrates the native thermal printer module with Flutter
 */
class MainActivity : FlutterActivity() {

    /**
     * Null until configureFlutterEngine runs, hence the safe call in onDestroy.
     */
    private var thermalPrinterModule: NativeThermalPrinterModule? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Initialize the native thermal printer module
        val methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            Consts.CHANNEL_NAME
        )

        thermalPrinterModule = NativeThermalPrinterModule(this, methodChannel)
        
        methodChannel.setMethodCallHandler(thermalPrinterModule)
    }

    override fun onDestroy() {
        thermalPrinterModule?.destroy()
        super.onDestroy()
    }
}

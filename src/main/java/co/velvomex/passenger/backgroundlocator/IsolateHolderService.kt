/*
 * Holds one process-wide background Flutter view; outside code can replace or clear it only
 * through setBackgroundFlutterViewManually.
 */
package co.velvomex.passenger.backgroundlocator

import io.flutter.view.FlutterNativeView

/**
 * Holds the background Flutter view that LocatorService hands over when it starts.
 */
object IsolateHolderService {
    var backgroundFlutterView: FlutterNativeView? = null
        private set

    fun setBackgroundFlutterViewManually(view: FlutterNativeView?) {
        backgroundFlutterView = view
    }
}

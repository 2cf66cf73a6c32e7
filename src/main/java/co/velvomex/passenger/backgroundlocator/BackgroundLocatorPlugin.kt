/*
 * Gives Java callers a static lookup of one value, by key, in the settings map PreferencesManager
 * reads back.
 */
package co.velvomex.passenger.backgroundlocator

import android.content.Context

object BackgroundLocatorPlugin {
    /**
     * Reads a callback handle from the settings that PreferencesManager stored, so the handle
     * saved there is the one sent to Dart.
     */
    @JvmStatic
    fun getCallbackHandle(context: Context, key: String): Any? =
            PreferencesManager.getSettings(context)[key]
}

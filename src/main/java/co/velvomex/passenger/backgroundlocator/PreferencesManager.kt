/*
 * Persists background-location configuration in a private SharedPreferences file and rebuilds it
 * as a nested map of the same shape. saveCallbackDispatcher stores only the dispatcher handle.
 * saveSettings writes the callback handles and the fields of the nested settings map. getSettings
 * reads everything back and puts the dispatcher handle at the top level beside the callback and
 * the settings map. Unset values come back as 0 or empty strings, except the notification callback
 * and the wake-lock time, which appear only if they were stored.
 */
package co.velvomex.passenger.backgroundlocator

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager {
    companion object {
        private const val PREF_NAME = "background_locator"

        @JvmStatic
        fun saveCallbackDispatcher(context: Context, map: Map<Any, Any?>) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // The cast throws if the key is missing or its value is not a Long, and then nothing
            // is written.
            prefs.edit().putLong(Keys.ARG_CALLBACK_DISPATCHER, map[Keys.ARG_CALLBACK_DISPATCHER] as Long).apply()
        }

        @JvmStatic
        fun getCallbackDispatcher(context: Context): Long {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Returns 0 when nothing was saved, so an unset handle looks the same as a stored 0.
            return prefs.getLong(Keys.ARG_CALLBACK_DISPATCHER, 0)
        }

        @JvmStatic
        fun saveSettings(context: Context, map: Map<Any, Any?>) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Each value uses its own editor and apply, so a cast that fails partway leaves the
            // earlier keys written and the later ones unchanged.
            prefs.edit().putLong(Keys.ARG_CALLBACK,
                    map[Keys.ARG_CALLBACK] as Long).apply()
            // Optional: a missing or non-Long value leaves any previously stored callback in place
            // rather than clearing it.
            if (map[Keys.ARG_NOTIFICATION_CALLBACK] is Long) {
                prefs.edit().putLong(Keys.ARG_NOTIFICATION_CALLBACK,
                        map[Keys.ARG_NOTIFICATION_CALLBACK] as Long).apply()
            }
            // The casts below need exact types, for example an Int interval, a Long icon color and
            // a Double distance filter; any other type throws.
            val setting = map[Keys.ARG_SETTINGS] as Map<*, *>
            prefs.edit().putString(Keys.ARG_NOTIFICATION_CHANNEL_NAME,
                    setting[Keys.ARG_NOTIFICATION_CHANNEL_NAME] as String).apply()
            prefs.edit().putString(Keys.ARG_NOTIFICATION_TITLE,
                    setting[Keys.ARG_NOTIFICATION_TITLE] as String).apply()
            prefs.edit().putString(Keys.ARG_NOTIFICATION_MSG,
                    setting[Keys.ARG_NOTIFICATION_MSG] as String).apply()
            prefs.edit().putString(Keys.ARG_NOTIFICATION_ICON,
                    setting[Keys.ARG_NOTIFICATION_ICON] as String).apply()
            prefs.edit().putLong(Keys.ARG_NOTIFICATION_ICON_COLOR,
                    setting[Keys.ARG_NOTIFICATION_ICON_COLOR] as Long).apply()
            prefs.edit().putInt(Keys.ARG_INTERVAL, setting[Keys.ARG_INTERVAL] as Int).apply()
            prefs.edit().putInt(Keys.ARG_ACCURACY, setting[Keys.ARG_ACCURACY] as Int).apply()
            // Stored as a Float, so a value such as 0.1 comes back from getSettings only to float
            // precision.
            prefs.edit().putFloat(Keys.ARG_DISTANCE_FILTER,
                    (setting[Keys.ARG_DISTANCE_FILTER] as Double).toFloat()).apply()
            // Only the key's presence is checked, so a present key holding null or a non-Int value
            // throws on the cast.
            if (setting.containsKey(Keys.ARG_WAKE_LOCK_TIME)) {
                prefs.edit().putInt(Keys.ARG_WAKE_LOCK_TIME,
                        setting[Keys.ARG_WAKE_LOCK_TIME] as Int).apply()
            }
        }

        @JvmStatic
        fun getSettings(context: Context): Map<Any, Any?> {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val args: MutableMap<Any, Any?> = HashMap()
            // The dispatcher handle is saved separately, but it is returned in this map alongside
            // the callback.
            args[Keys.ARG_CALLBACK_DISPATCHER] = prefs.getLong(Keys.ARG_CALLBACK_DISPATCHER, 0)
            args[Keys.ARG_CALLBACK] = prefs.getLong(Keys.ARG_CALLBACK, 0)
            // Matches the optional write: the key is added only if a value was stored.
            if (prefs.contains(Keys.ARG_NOTIFICATION_CALLBACK))
                args[Keys.ARG_NOTIFICATION_CALLBACK] = prefs.getLong(Keys.ARG_NOTIFICATION_CALLBACK, 0)

            val settings: MutableMap<Any, Any?> = HashMap()
            settings[Keys.ARG_NOTIFICATION_CHANNEL_NAME] = prefs.getString(Keys.ARG_NOTIFICATION_CHANNEL_NAME, "")
            settings[Keys.ARG_NOTIFICATION_TITLE] = prefs.getString(Keys.ARG_NOTIFICATION_TITLE, "")
            settings[Keys.ARG_NOTIFICATION_MSG] = prefs.getString(Keys.ARG_NOTIFICATION_MSG, "")
            settings[Keys.ARG_NOTIFICATION_ICON] = prefs.getString(Keys.ARG_NOTIFICATION_ICON, "")
            settings[Keys.ARG_NOTIFICATION_ICON_COLOR] = prefs.getLong(Keys.ARG_NOTIFICATION_ICON_COLOR, 0)
            settings[Keys.ARG_INTERVAL] = prefs.getInt(Keys.ARG_INTERVAL, 0)
            settings[Keys.ARG_ACCURACY] = prefs.getInt(Keys.ARG_ACCURACY, 0)
            // Widened back to Double so the map has the types that saveSettings casts to.
            settings[Keys.ARG_DISTANCE_FILTER] = prefs.getFloat(Keys.ARG_DISTANCE_FILTER, 0f).toDouble()
            if (prefs.contains(Keys.ARG_WAKE_LOCK_TIME))
                // Absent from the result unless a wake-lock time was saved.
                settings[Keys.ARG_WAKE_LOCK_TIME] = prefs.getInt(Keys.ARG_WAKE_LOCK_TIME, 0)
            args[Keys.ARG_SETTINGS] = settings
            return args
        }

    }
}

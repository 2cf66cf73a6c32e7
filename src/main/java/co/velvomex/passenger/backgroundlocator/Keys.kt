/*
 * Collects the string names that native code and Dart must spell alike: the background channel and
 * its method, the keys of the saved settings, and the fields of each location sent to Dart.
 */
package co.velvomex.passenger.backgroundlocator

/**
 * Channel, method and argument names shared by LocatorService, PreferencesManager and Dart.
 */
object Keys {
    const val BACKGROUND_CHANNEL_ID = "velvomex.background_locator/background_channel"
    const val BCM_SEND_LOCATION = "send_location"

    /**
     * Top-level keys of the map PreferencesManager saves and getSettings returns; the settings
     * entry holds a nested map keyed by the names below.
     */
    const val ARG_CALLBACK = "callback"
    const val ARG_CALLBACK_DISPATCHER = "callback_dispatcher"
    const val ARG_NOTIFICATION_CALLBACK = "notification_callback"
    const val ARG_LOCATION = "location"
    const val ARG_SETTINGS = "settings"

    // The handle that Dart's location callback is stored under by PreferencesManager.saveSettings.
    const val CALLBACK_HANDLE_KEY = ARG_CALLBACK

    const val ARG_NOTIFICATION_CHANNEL_NAME = "notification_channel_name"
    const val ARG_NOTIFICATION_TITLE = "notification_title"
    const val ARG_NOTIFICATION_MSG = "notification_msg"
    const val ARG_NOTIFICATION_ICON = "notification_icon"
    const val ARG_NOTIFICATION_ICON_COLOR = "notification_icon_color"
    const val ARG_INTERVAL = "interval"
    /**
     * Also keys a fix's accuracy in the location map sent to Dart, not only the accuracy setting.
     */
    const val ARG_ACCURACY = "accuracy"
    const val ARG_DISTANCE_FILTER = "distance_filter"
    const val ARG_WAKE_LOCK_TIME = "wake_lock_time"

    const val ARG_IS_MOCKED = "is_mocked"
    const val ARG_LATITUDE = "latitude"
    const val ARG_LONGITUDE = "longitude"
    const val ARG_ALTITUDE = "altitude"
    const val ARG_SPEED = "speed"
    const val ARG_SPEED_ACCURACY = "speed_accuracy"
    const val ARG_HEADING = "heading"
    const val ARG_TIME = "time"
}

/*
 * Shows a booking invitation in a Flutter screen and reports to the Dart side whether that screen
 * is still open. When it is created it plays a notification sound once. onStart writes false to a
 * shared-preference flag, and onDestroy or a back press writes true. Dart talks to it over a
 * method channel. It can fetch the invitation string and the is_booking flag from the launching
 * intent, or accept the invitation, which reopens MainActivity in a fresh task. Any other method
 * closes the screen. MainActivity launches it through createBuilder.
 */
package co.velvomex.passenger

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Bundle

import co.velvomex.passenger.backgroundlocator.LocatorService

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterMain

class BookingInvitationActivity : FlutterActivity() {

    companion object {
        const val PARAMS_BOOKING_INVITATION = "invitation"
        const val PARAMS_IS_BOOKING = "is_booking"

        private const val CHANNEL_BOOKING_INVITATION =
                "velvomex.booking.invitations/method.channel"
        private const val CHANNEL_BOOKING_INVITATION_ACCEPT_INVITATION_METHOD =
                "accept_invitation"
        private const val CHANNEL_BOOKING_INVITATION_GET_INVITATION =
                "current_invitation"

        /**
         * Static, so it survives across instances; init returns early once it is set, so
         * initialization and engine creation run at most once per process.
         */
        private var cachedFlutterEngine: FlutterEngine? = null

        fun init(context: Context) {
            if (cachedFlutterEngine != null) return
            FlutterMain.startInitialization(context)
            FlutterMain.ensureInitializationComplete(context, arrayOf())
            cachedFlutterEngine = FlutterEngine(context)
        }

        /**
         * The builder targets this activity, and NewEngineIntentBuilder makes each launch create
         * its own engine. The caller adds the initial route and the extras before calling build.
         */
        fun createBuilder(): FlutterActivity.NewEngineIntentBuilder =
                IntentBuilder()
    }

    /**
     * Stays null until onStart loads it. Until then, setCompletedAcceptBooking silently does
     * nothing because of the safe calls.
     */
    private var preferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(this)
        // Plays the sound once per screen creation. The completion listener releases the player
        // after the single playback, so it is not held afterwards.
        val mediaPlayer = MediaPlayer.create(this, R.raw.velvomex_notification)
        mediaPlayer.isLooping = false
        mediaPlayer.setOnCompletionListener { it.release() }
        mediaPlayer.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with onStart: the flag reads false while the screen is started and true once it is
        // gone or backed out of.
        setCompletedAcceptBooking(completedAcceptBooking = true)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setCompletedAcceptBooking(completedAcceptBooking = true)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        EventsChannelInvitations.eventChannel(flutterEngine)
        LocatorService.flutterEngine(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL_BOOKING_INVITATION)
                .setMethodCallHandler { methodCall, result ->
                    when(methodCall.method) {
                        CHANNEL_BOOKING_INVITATION_ACCEPT_INVITATION_METHOD -> {
                            // NEW_TASK with CLEAR_TASK empties the current task before
                            // MainActivity starts, so this screen is removed and MainActivity
                            // becomes the task root. No reply is sent to Dart.
                            Intent(this, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(this)
                            }
                        }
                        CHANNEL_BOOKING_INVITATION_GET_INVITATION -> {
                            val map = HashMap<String, Any>()
                            // Requires the launching intent to carry the invitation string; !!
                            // throws if it is absent. is_booking falls back to false.
                            map[PARAMS_BOOKING_INVITATION] =
                                    intent.getStringExtra(PARAMS_BOOKING_INVITATION)!!
                            map[PARAMS_IS_BOOKING] = intent.getBooleanExtra(
                                    PARAMS_IS_BOOKING, false)
                            result.success(map)
                        }
                        else -> {
                            // Any method name other than the two known ones closes the screen.
                            finish()
                        }
                    }
                }
    }

    override fun onStart() {
        super.onStart()
        sharedPreferences()
        // Preferences are loaded first, because setCompletedAcceptBooking writes nothing while
        // they are null.
        setCompletedAcceptBooking(completedAcceptBooking = false)
    }

    private fun sharedPreferences() {
        preferences = getSharedPreferences(LocatorService.SHARED_PREFERENCES_FLUTTER,
                Context.MODE_PRIVATE)
    }

    private fun setCompletedAcceptBooking(completedAcceptBooking: Boolean = true) {
        preferences?.edit()?.apply {
            // The key uses the "flutter." prefix that the shared_preferences plugin puts on its
            // keys. This lets Dart code read the same value from that file.
            putBoolean("flutter.is_completed_accept_booking",
                    completedAcceptBooking)
            apply()
        }
    }

    private class IntentBuilder : FlutterActivity.NewEngineIntentBuilder(
            BookingInvitationActivity::class.java)
}

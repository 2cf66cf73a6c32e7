/*
 * Checks the native side of the app's screens under Robolectric: the application's start-up work,
 * the channels MainActivity registers and its answers on them, and the invitation screen's sound,
 * stored accept flag and channel. Dart is played through the messenger's call, whose Reply is read
 * once the handler has answered.
 */
package co.velvomex.passenger

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Flutter's shared_preferences file, where Dart's keys carry a flutter. prefix.
     */
    private val flutterPrefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Each FlutterActivity here makes its own engine in onCreate, so calls must go to the
     * messenger of the activity under test.
     */
    private fun messenger(activity: FlutterActivity): BinaryMessenger =
            activity.flutterEngine.dartExecutor.binaryMessenger

    // The device decodes the notification sound; Robolectric's media player is told about it.
    private val notificationSound = DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.velvomex_notification}")
        .also { ShadowMediaPlayer.addMediaInfo(it, ShadowMediaPlayer.MediaInfo(300, 0)) }

    /**
     * Opens the invitation screen from its own intent builder with invitation JSON and the booking
     * flag, through setup, so its channel is registered and its sound started.
     */
    private fun invitationScreen(): BookingInvitationActivity {
        val intent = BookingInvitationActivity.createBuilder().build(app)
                .putExtra(BookingInvitationActivity.PARAMS_BOOKING_INVITATION, """{"id":7}""")
                .putExtra(BookingInvitationActivity.PARAMS_IS_BOOKING, true)
        return Robolectric.buildActivity(BookingInvitationActivity::class.java, intent).setup().get()
    }

    /**
     * Robolectric already ran the application's onCreate, so Facebook is set up; rerunning it
     * copies a session_token from the prefs file into Flutter's file, but leaves a token Flutter
     * already holds.
     */
    @Test
    fun appStartSetsUpFacebookAndCopiesTheSignInTokenOnlyWhenFlutterHasNone() {
        assertTrue(app is VelvomexApplication)
        assertEquals(app.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId())
        assertTrue(AppEventsLogger.getActivatedApplication() is VelvomexApplication)

        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("session_token", "signed").commit()
        app.onCreate()
        assertEquals("signed", flutterPrefs.getString("flutter.session_token", null))

        flutterPrefs.edit().putString("flutter.session_token", "flutter").commit()
        app.onCreate()
        assertEquals("flutter", flutterPrefs.getString("flutter.session_token", null))
    }

    @Test
    fun mainScreenRegistersItsChannels() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Exact set equality, so any channel MainActivity adds or drops fails here.
        assertEquals(setOf(MainActivity.CHANNEL_ACCEPT_BOOKING_INVITATION, MainActivity.CHANNEL_BOOKING_IN_QUEUE,
                MainActivity.CHANNEL_BOOKING_STATUS, MainActivity.CHANNEL_NOT_AUTHORIZED,
                MainActivity.CHANNEL_CHANGE_RUNTIME_CHANGES), messenger(main).channels())
    }

    @Test
    fun viewInvitationStartsTheInvitationScreenInANewTask() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger(main).call(MainActivity.CHANNEL_ACCEPT_BOOKING_INVITATION, "view_invitation", """{"id":7}""")

        // Pops the last intent main started: null if view_invitation started nothing, which the !!
        // turns into a failure.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(BookingInvitationActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("/bookingInvitation", started.getStringExtra(FlutterActivity.EXTRA_INITIAL_ROUTE))
        assertEquals("""{"id":7}""", started.getStringExtra("invitation"))
        assertTrue(started.getBooleanExtra("is_booking", false))
    }

    @Test
    fun overlayPermissionIsAnsweredAndUnknownMethodsAreNotImplemented() {
        val messenger = messenger(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val channel = MainActivity.CHANNEL_CHANGE_RUNTIME_CHANGES
        // Reading value right after call works only because the handler answers before returning;
        // a later answer would leave it null.
        assertEquals(false, messenger.call(channel, "overlay_app", null).value)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, messenger.call(channel, "overlay_app", null).value)
        assertTrue(messenger.call(channel, "change_icon", null).notImplemented)
    }

    /**
     * overlay_app_settings opens the overlay-permission screen for a result and holds the reply;
     * when the result returns, a main-looper task answers 3 seconds later with whether overlays
     * are allowed.
     */
    @Test
    fun overlaySettingsAnswerWhetherGrantedThreeSecondsAfterComingBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = messenger(main).call(MainActivity.CHANNEL_CHANGE_RUNTIME_CHANGES, "overlay_app_settings", null)
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        assertEquals("package:co.velvomex.passenger", settings.intent.dataString)

        // Back without the permission: false.
        shadowOf(main).receiveResult(settings.intent, 0, null)
        // Idling 3 seconds runs the delayed answer; both rounds return result code 0,
        // RESULT_CANCELED, so only the permission differs between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(false, reply.value)

        ShadowSettings.setCanDrawOverlays(true)
        val granted = messenger(main).call(MainActivity.CHANNEL_CHANGE_RUNTIME_CHANGES, "overlay_app_settings", null)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, 0, null)
        // At 2999 ms the Reply is still unanswered and one more millisecond answers it, so the
        // delay is exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999))
        assertFalse(granted.replied)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(true, granted.value)

        // A second answer to the same call is swallowed.
        shadowOf(main).receiveResult(settings.intent, 0, null)
        // Reply throws when answered twice, so this passes only if the repeated result sends no
        // second answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun invitationScreenPlaysTheSoundAndKeepsTheAcceptFlag() {
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val screen = invitationScreen()
        assertEquals(notificationSound, player!!.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        // The sound's MediaInfo gives it 300 ms, so idling that long ends playback; END means the
        // player was also released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        // Reading with the opposite default proves the key was written: opening stores false,
        // onBackPressed stores true.
        assertFalse(flutterPrefs.getBoolean("flutter.is_completed_accept_booking", true))
        screen.onBackPressed()
        assertTrue(flutterPrefs.getBoolean("flutter.is_completed_accept_booking", false))

        // Opened without extras, the screen still stores false, and leaving by pause, stop and
        // destroy rather than back stores true.
        val controller = Robolectric.buildActivity(BookingInvitationActivity::class.java).setup()
        assertFalse(flutterPrefs.getBoolean("flutter.is_completed_accept_booking", true))
        controller.pause().stop().destroy()
        assertTrue(flutterPrefs.getBoolean("flutter.is_completed_accept_booking", false))
    }

    @Test
    fun invitationChannelAnswersAcceptsAndCloses() {
        val screen = invitationScreen()
        val channel = "velvomex.booking.invitations/method.channel"
        assertEquals(mapOf("invitation" to """{"id":7}""", "is_booking" to true),
                messenger(screen).call(channel, "current_invitation", null).value)

        messenger(screen).call(channel, "accept_invitation", null)
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Exact flags: MainActivity starts as a new, cleared task with no other flag, and only
        // close finishes the invitation screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
        assertFalse(screen.isFinishing)

        messenger(screen).call(channel, "close", null)
        assertTrue(screen.isFinishing)
    }
}

/*
 * Serves as the main Flutter activity. When the engine is configured it registers plugins, the
 * locator service, the three event streams and two method channels. The first channel opens
 * BookingInvitationActivity with an invitation string. The second reports or requests the overlay
 * permission. For a request, the Dart reply object is stored, the system overlay settings screen
 * opens, and the reply is answered in onActivityResult after a delay once the user returns.
 */
package co.velvomex.passenger

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings

import co.velvomex.passenger.backgroundlocator.LocatorService
import co.velvomex.passenger.extensions.ignoreIllegalState

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.view.FlutterMain

class MainActivity: FlutterActivity() {

    companion object {
        /**
         * The booking channel names are also used by EventsChannelInvitations when it binds its
         * streams.
         */
        const val CHANNEL_ACCEPT_BOOKING_INVITATION = "velvomex.booking.invitations/accept.invitation"
        const val CHANNEL_BOOKING_IN_QUEUE = "velvomex.booking.invitations/booking.queue.channel"
        const val CHANNEL_BOOKING_STATUS = "velvomex.booking.invitations/status.channel"
        const val CHANNEL_NOT_AUTHORIZED = "velvomex.authorized/exception"

        const val METHOD_VIEW_INVITATION = "view_invitation"
        const val BOOKING_INVITATION_ROUTE = "/bookingInvitation"

        /**
         * Matched in onActivityResult to recognise the return from the overlay settings screen.
         */
        private const val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469

        const val CHANNEL_CHANGE_RUNTIME_CHANGES = "velvomex.runtime/app.runtime"
        const val METHOD_OVERLAY_APP = "overlay_app"
        const val METHOD_OVERLAY_SETTINGS_APP = "overlay_app_settings"
        const val METHOD_CHANGE_ICON = "change_icon"
    }

    /**
     * The pending Dart reply is kept across the settings round trip. Each overlay call overwrites
     * it, so only the latest call's reply can be answered later.
     */
    var result: MethodChannel.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        FlutterMain.startInitialization(this)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        LocatorService.flutterEngine(flutterEngine)
        EventsChannelInvitations.eventChannel(flutterEngine)
        EventsChannelInvitations.eventChannelInfoBookingInQueue(flutterEngine)
        EventsChannelInvitations.eventChannelUnAuthorizedException(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL_ACCEPT_BOOKING_INVITATION)
                .setMethodCallHandler { methodCall, _ ->
                    if (methodCall.method == METHOD_VIEW_INVITATION) {
                        // The argument must be a String, or the cast throws. The channel's reply
                        // object is ignored, so Dart gets no answer.
                        val invitation = methodCall.arguments as String
                        // The intent starts BookingInvitationActivity with its own new engine at
                        // the invitation route. It carries the invitation text and is_booking set
                        // to true.
                        val intent = BookingInvitationActivity.createBuilder()
                                .initialRoute(BOOKING_INVITATION_ROUTE)
                                .build(activity)
                        intent.putExtra(BookingInvitationActivity.PARAMS_BOOKING_INVITATION,
                                invitation)
                        intent.putExtra(BookingInvitationActivity.PARAMS_IS_BOOKING,
                                true)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL_CHANGE_RUNTIME_CHANGES)
                .setMethodCallHandler { methodCall, result ->
                    when(methodCall.method) {
                        METHOD_OVERLAY_APP -> validateOverlayPermission(result)
                        METHOD_OVERLAY_SETTINGS_APP -> openSettingsOverlayPermissions(result)
                        else -> result.notImplemented()
                    }
                }
    }

    private fun validateOverlayPermission(result: MethodChannel.Result) {
        this.result = result
        // Below API 23 the overlay permission is granted at install, so true is returned without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                result.success(false)
            } else {
                result.success(true)
            }
        } else {
            result.success(true)
        }
    }

    private fun openSettingsOverlayPermissions(result: MethodChannel.Result) {
        this.result = result
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"))
            // No reply is sent here; the stored result is answered in onActivityResult after the
            // user leaves settings.
            startActivityForResult(intent,
                    ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
        } else {
            result.success(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The stored reply is answered with whether the user granted the permission.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            // On versions below API 23 the settings screen is never opened, so no reply is pending
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Re-check the overlay permission after a short delay once back from settings
                Handler(mainLooper).postDelayed({
                    if (Settings.canDrawOverlays(this)) {
                        // Both branches use the stored reply through a safe call, so nothing is
                        // sent when no reply has been stored.
                        ignoreIllegalState { result?.success(true) }
                    } else {
                        ignoreIllegalState { result?.success(false) }
                    }
                }, 3000L)
            }
        }
    }
}

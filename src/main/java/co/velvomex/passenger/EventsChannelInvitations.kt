/*
 * Holds process-wide sinks for three Flutter event streams so that other native code can push
 * events to Dart. Each register method binds an EventChannel on the given engine's messenger and
 * stores the sink when Dart starts listening. Every sink is null until the first listen, and
 * onCancel leaves the last sink in place. Both activities register on their own engines, so each
 * sink points at whichever engine's listener arrived last.
 */
package co.velvomex.passenger

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

object EventsChannelInvitations {

    /**
     * Each of the three sinks is null until Dart listens on its channel, so senders must
     * null-check. Each one is overwritten by every later onListen.
     */
    var statusEventChannel: EventChannel.EventSink? = null
    var detailBookingInQueue: EventChannel.EventSink? = null
    var notAuthorizedEventChannel: EventChannel.EventSink? = null

    fun eventChannel(flutterEngine: FlutterEngine) {
        EventChannel(flutterEngine.dartExecutor.binaryMessenger,
                MainActivity.CHANNEL_BOOKING_STATUS)
                .setStreamHandler(object : EventChannel.StreamHandler {
                    override fun onCancel(arguments: Any?) {
                    }

                    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                        // Overwrites any sink stored from another engine. For example, after
                        // BookingInvitationActivity's Dart side listens, status events go to that
                        // engine and not to MainActivity's.
                        statusEventChannel = events
                    }
                })
    }

    fun eventChannelInfoBookingInQueue(flutterEngine: FlutterEngine) {
        EventChannel(flutterEngine.dartExecutor.binaryMessenger,
                MainActivity.CHANNEL_BOOKING_IN_QUEUE)
                .setStreamHandler(object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                        detailBookingInQueue = events
                    }

                    override fun onCancel(arguments: Any?) {
                    }
                })
    }

    fun eventChannelUnAuthorizedException(flutterEngine: FlutterEngine) {
        EventChannel(flutterEngine.dartExecutor.binaryMessenger,
                MainActivity.CHANNEL_NOT_AUTHORIZED)
                .setStreamHandler(object : EventChannel.StreamHandler {
                    override fun onCancel(arguments: Any?) {
                    }

                    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                        notAuthorizedEventChannel = events
                    }
                })
    }
}

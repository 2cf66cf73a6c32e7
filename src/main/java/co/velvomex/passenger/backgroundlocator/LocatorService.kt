/*
 * Handles location fixes that arrive as intents through JobIntentService. Each fix is posted as
 * form data to the backend's "loc" endpoint, written to Firestore when a booking id is stored, and
 * forwarded to a Dart callback over a background MethodChannel. The backend reply is a JSON array
 * whose entries are routed by type, either to Flutter event channels or to opening the booking
 * invitation screen. A Flutter engine must be handed in through flutterEngine before the service
 * is created; otherwise backgroundChannel stays null and the Dart forwarding does nothing.
 */
package co.velvomex.passenger.backgroundlocator

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import android.os.Handler
import androidx.core.app.JobIntentService
import co.velvomex.passenger.BookingInvitationActivity
import co.velvomex.passenger.EventsChannelInvitations
import co.velvomex.passenger.MainActivity
import co.velvomex.passenger.api.ManagerHttpRequester
import co.velvomex.passenger.extensions.baseUrl
import co.velvomex.passenger.extensions.bookingId
import co.velvomex.passenger.extensions.isBookingInQueue
import co.velvomex.passenger.extensions.isPossibleViewNewInvitation
import co.velvomex.passenger.extensions.iterator
import co.velvomex.passenger.extensions.token
import co.velvomex.passenger.extensions.type
import com.google.android.gms.location.LocationResult
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterNativeView
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class LocatorService : JobIntentService(), MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private var backgroundChannel: MethodChannel? = null
    private lateinit var preferences: SharedPreferences

    companion object {
        /**
         * Every call to enqueueWork uses this one id, because JobIntentService expects a fixed job
         * id for each service class.
         */
        @JvmStatic
        private val JOB_ID = 1000
        /**
         * These codes are compared with each reply entry's type(); entries with any other type are
         * ignored.
         */
        private const val NEW_BOOKING_INVITATION = 0
        private const val BOOKING_GET_INFORMATION_STATUS = 1
        private const val BOOKING_IN_QUEUE_DETAILS = 6
        @JvmStatic
        private var sBackgroundFlutterEngine: FlutterEngine? = null
        @JvmStatic
        private val serviceStarted = AtomicBoolean(true)
        @JvmStatic
        val SHARED_PREFERENCES_FLUTTER = "FlutterSharedPreferences"
        @JvmStatic
        private var backgroundFlutterView: FlutterNativeView? = null

        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            // Queued work is delivered later to onHandleWork on a background thread.
            JobIntentService.enqueueWork(context, LocatorService::class.java, JOB_ID, work)
        }

        @JvmStatic
        fun flutterEngine(flutterEngine: FlutterEngine) {
            sBackgroundFlutterEngine = flutterEngine
        }

    }

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before any work is handled, so it is built here, while the
        // service is being created.
        startLocatorService(this)
        initPreference()
    }

    private fun initPreference() {
        // The booking id, base URL and token read in sendLocation all come from this store.
        preferences = getSharedPreferences(SHARED_PREFERENCES_FLUTTER, Context.MODE_PRIVATE)
    }

    private fun startLocatorService(context: Context) {
        this.context = context
        if (sBackgroundFlutterEngine != null) {
            synchronized(serviceStarted) {
                IsolateHolderService.setBackgroundFlutterViewManually(backgroundFlutterView)
                // The channel is bound to the stored engine's messenger, so Dart code on that
                // engine receives the location calls.
                backgroundChannel = MethodChannel(sBackgroundFlutterEngine?.dartExecutor?.binaryMessenger, Keys.BACKGROUND_CHANNEL_ID)
                backgroundChannel?.setMethodCallHandler(this)
                serviceStarted.set(false)
            }
        }
    }


    override fun onHandleWork(intent: Intent) {
        if (LocationResult.hasResult(intent)) {
            val locationResult = LocationResult.extractResult(intent)
            // A result can carry several fixes; only the most recent one is used.
            val location = locationResult.lastLocation
            sendLocation(location)
            sendLocationEventChannel(location)
        }
    }

    private fun sendLocation(location: Location) {
        val builder = FormBody.Builder()
                .add("lat", location.latitude.toString())
                .add("lon", location.longitude.toString())
                .add("course", location.bearing.toString())
                .add("mock_location", location.isFromMockProvider.toString())
                .add("accuracy", location.accuracy.toString())

        val bookingId = preferences.bookingId()

        // If the booking id is null or empty, the fix is still posted, but without b_id and
        // without a Firestore write.
        if (bookingId!=null && bookingId.isNotEmpty()) {
            builder.add("b_id", bookingId)

            // A mocked location only flags the booking as fake, keeping the last real position
            when (!location.isFromMockProvider) {
                // A real fix overwrites the whole document with position, bearing and is_fake
                // false.
                true -> {
                    val positionData = hashMapOf(
                        "booking_id" to bookingId,
                        "lat" to location.latitude,
                        "lon" to location.longitude,
                        "bearing" to location.bearing,
                        "is_fake" to location.isFromMockProvider
                    )
                    Firebase.firestore.collection("vehicle_position").document(bookingId).set(positionData)
                }
                false -> {
                    val cancelData = hashMapOf("booking_id" to bookingId, "is_fake" to location.isFromMockProvider)
                    // Because of the merge, only booking_id and is_fake change, and the stored
                    // lat, lon and bearing remain.
                    Firebase.firestore.collection("vehicle_position").document(bookingId).set(cancelData, SetOptions.merge())
                }
            }
        }

        // The base URL is joined to "loc" directly, so it has to end with its own path separator.
        ManagerHttpRequester.post(preferences.baseUrl() + "loc", builder.build(), preferences.token()) { response, e ->
            val notAuthorized: Boolean? = e?.let {
                // Flutter channel calls are made on the main thread, so each result is posted to
                // the main looper.
                Handler(mainLooper).post {
                    println("enter to not authorized")
                    EventsChannelInvitations.notAuthorizedEventChannel?.success(e.message)
                }
            }
            notAuthorized ?: run {
                response?.string()?.let {
                    println("enter to json response")
                    // A single entry can reach more than one sink only if its type matches more
                    // than one of the checks below, which the distinct codes prevent.
                    JSONArray(it).iterator<JSONObject>().forEach { currentInvitation ->
                        if (currentInvitation.type() == BOOKING_GET_INFORMATION_STATUS) {
                            Handler(mainLooper).post {
                                EventsChannelInvitations.statusEventChannel?.success(currentInvitation.toString())
                            }
                        }
                        // A type 6 entry is forwarded only when isBookingInQueue() also holds for
                        // it.
                        if (currentInvitation.type() == BOOKING_IN_QUEUE_DETAILS && currentInvitation.isBookingInQueue()) {
                            Handler(mainLooper).post {
                                EventsChannelInvitations.detailBookingInQueue?.success(currentInvitation.toString())
                            }
                        }
                        if (currentInvitation.type() == NEW_BOOKING_INVITATION) {
                            if (preferences.isPossibleViewNewInvitation()) {
                                val newEdit = preferences.edit()
                                // The key carries the "flutter." prefix that Flutter's
                                // shared_preferences plugin adds, so Dart reads this value as
                                // is_completed_accept_booking.
                                newEdit.putBoolean("flutter.is_completed_accept_booking", false)
                                newEdit.apply()
                                Handler(mainLooper).post {
                                    val intent = BookingInvitationActivity.createBuilder()
                                        .initialRoute(MainActivity.BOOKING_INVITATION_ROUTE)
                                        .build(this)
                                    intent.apply {
                                        putExtra(BookingInvitationActivity.PARAMS_BOOKING_INVITATION, currentInvitation.toString())
                                        // A service has no activity task of its own, so starting
                                        // an activity from it requires NEW_TASK.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    startActivity(intent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun sendLocationEventChannel(location: Location) {
        // Speed accuracy is only available from API 26 (O); older devices report 0.0.
        val speedAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.speedAccuracyMetersPerSecond else 0.0f
        // The time is sent as a Double, for example 1500 ms becomes 1500.0, so the Dart side
        // receives a numeric value it can decode.
        val locationMap = hashMapOf(
                Keys.ARG_IS_MOCKED to location.isFromMockProvider,
                Keys.ARG_LATITUDE to location.latitude,
                Keys.ARG_LONGITUDE to location.longitude,
                Keys.ARG_ACCURACY to location.accuracy,
                Keys.ARG_ALTITUDE to location.altitude,
                Keys.ARG_SPEED to location.speed,
                Keys.ARG_SPEED_ACCURACY to speedAccuracy,
                Keys.ARG_HEADING to location.bearing,
                Keys.ARG_TIME to location.time.toDouble()
        )

        // The handle is stored as a Long by BackgroundLocatorPlugin; the cast throws if any other
        // type is found under this key.
        val callback = BackgroundLocatorPlugin.getCallbackHandle(context, Keys.CALLBACK_HANDLE_KEY) as Long
        val args = hashMapOf(Keys.ARG_CALLBACK to callback, Keys.ARG_LOCATION to locationMap)
        // The channel is null-safe here, so no Dart call is made when no engine was registered.
        Handler(mainLooper).post { backgroundChannel?.invokeMethod(Keys.BCM_SEND_LOCATION, args) }
    }

    /**
     * Calls that Dart makes on the background channel are accepted, but no result is ever returned
     * for them.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {}
}

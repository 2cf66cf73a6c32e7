/*
 * Follows a location fix through LocatorService under Robolectric: it is posted as a form to a
 * local HTTPS MockWebServer, mirrored to the in-memory Firestore while a booking id is stored, and
 * sent to Dart on the background channel. The server's JSON reply must come back as events on
 * MainActivity's channels or a started invitation screen. PreferencesManager's saved settings must
 * read back unchanged.
 */
package co.velvomex.passenger.backgroundlocator

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import co.velvomex.passenger.BookingInvitationActivity
import co.velvomex.passenger.MainActivity
import com.google.android.gms.location.LocationResult
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocatorServiceTest {
    companion object {
        // The app's server: HTTPS on this machine, trusted by the app's HTTP client through the
        // JVM's trust store, which must be set before the client is built.
        private val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

        /**
         * Runs once at class load, before any instance builds a client: the held certificate goes
         * into a temporary PKCS12 file named by the javax.net.ssl properties, which the JVM's
         * default SSL context reads when first created.
         */
        init {
            val trustStore = File.createTempFile("localhost", ".p12").apply { deleteOnExit() }
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("localhost", localhost.certificate)
            }
            trustStore.outputStream().use { keyStore.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
    }

    private class Events : EventChannel.EventSink {
        val got = mutableListOf<Any?>()
        override fun success(event: Any?) { got += event }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(LocatorService.SHARED_PREFERENCES_FLUTTER, Context.MODE_PRIVATE)
    private val server = MockWebServer()
    private val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine.dartExecutor.binaryMessenger

    @Before
    fun startServer() {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false)
        server.start()
        // base_url ends in /api/, so the service's post arrives at /api/loc; session_token returns
        // as the X-PI-TOKEN header.
        prefs.edit().putString("flutter.base_url", server.url("/api/").toString())
                .putString("flutter.session_token", "tok").commit()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Its values recur in the expected bodies: 4.6 and -74.1 print unchanged, bearing 90f as
     * course=90.0, accuracy 5f as accuracy=5.0.
     */
    private fun location(mocked: Boolean = false) = Location("fused").apply {
        latitude = 4.6
        longitude = -74.1
        bearing = 90f
        accuracy = 5f
        isMock = mocked
    }

    /** Plays the device: the OS location provider delivers a result, and the job runs. */
    private fun deliver(location: Location, reply: MockResponse = MockResponse().setBody("[]")): RecordedRequest {
        server.enqueue(reply)
        val work = Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(listOf(location)))
        LocatorService.enqueueWork(app, work)
        val service = Robolectric.buildService(LocatorService::class.java).create().get()
        // Runs onHandleWork by reflection, with access forced, on a freshly created service, so
        // the work happens on the test thread rather than in a scheduled job.
        LocatorService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, work)
        return server.takeRequest(10, TimeUnit.SECONDS)!!
    }

    /**
     * Polls up to 10 seconds, 10 ms apart, idling the main looper each round so tasks posted there
     * run; a condition still false at the deadline fails.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * With booking id 42 stored, each fix also writes vehicle_position/42 and its body ends in
     * b_id=42; once the id is removed, b_id is dropped and the document is left alone.
     */
    @Test
    fun fixIsPostedAndMirroredToFirestoreWhileBooked() {
        prefs.edit().putString("flutter.driver_already_booking_id", "42").commit()
        val document = Firebase.firestore.collection("vehicle_position").document("42")

        val real = deliver(location())
        assertEquals("/api/loc", real.path)
        assertEquals("tok", real.getHeader("X-PI-TOKEN"))
        assertEquals("en", real.getHeader("lang"))
        assertEquals("lat=4.6&lon=-74.1&course=90.0&mock_location=false&accuracy=5.0&b_id=42", real.body.readUtf8())
        // Map equality keeps boxed types: bearing must arrive as the Float 90f, and lat and lon as
        // Doubles, so 90.0 would not match.
        val position = mapOf("booking_id" to "42", "lat" to 4.6, "lon" to -74.1, "bearing" to 90f, "is_fake" to false)
        assertEquals(position, document.data)

        assertEquals("lat=4.6&lon=-74.1&course=90.0&mock_location=true&accuracy=5.0&b_id=42",
                deliver(location(mocked = true)).body.readUtf8())
        assertEquals(position + ("is_fake" to true), document.data)

        prefs.edit().remove("flutter.driver_already_booking_id").commit()
        // A plain set empties the in-memory document, so any write by the next fix would show in
        // the check below.
        document.set(mapOf())
        assertEquals("lat=4.6&lon=-74.1&course=90.0&mock_location=false&accuracy=5.0",
                deliver(location()).body.readUtf8())
        assertEquals(mapOf<String, Any?>(), document.data)
    }

    /**
     * Reply items route by t: 1 to booking status, 6 to booking in queue only when
     * booking_in_queue is true, and 0 to the invitation screen with the item as its invitation
     * extra. A 401 sends the body's mssg, or an empty string when the body is not JSON, to not
     * authorized.
     */
    @Test
    fun serverReplyBecomesEventsOrOpensTheInvitation() {
        val status = Events()
        val queue = Events()
        val notAuthorized = Events()
        messenger.listen(MainActivity.CHANNEL_BOOKING_STATUS, status)
        messenger.listen(MainActivity.CHANNEL_BOOKING_IN_QUEUE, queue)
        messenger.listen(MainActivity.CHANNEL_NOT_AUTHORIZED, notAuthorized)

        deliver(location(), MockResponse().setBody("""[{"t":6,"booking_in_queue":false},
            {"t":6,"booking_in_queue":true},{"t":0,"id":9},{"t":1,"s":"arrived"}]"""))
        // Only status is awaited; the queue sink and the started activity are read afterwards, so
        // they must be filled by then.
        await { status.got.isNotEmpty() }
        assertEquals(listOf("""{"t":1,"s":"arrived"}"""), status.got)
        assertEquals(listOf("""{"t":6,"booking_in_queue":true}"""), queue.got)
        val invitation = shadowOf(app).nextStartedActivity
        assertEquals(BookingInvitationActivity::class.java.name, invitation.component!!.className)
        assertEquals("""{"t":0,"id":9}""", invitation.getStringExtra("invitation"))
        // Robolectric records the start without creating the screen, so this false was written on
        // the service's side.
        assertFalse(prefs.getBoolean("flutter.is_completed_accept_booking", true))

        // While an invitation is open, another one is not shown.
        deliver(location(), MockResponse().setBody("""[{"t":0,"id":10},{"t":1}]"""))
        // A second status event shows the second reply was handled, so its t=0 item would have
        // started an activity by now.
        await { status.got.size == 2 }
        assertNull(shadowOf(app).nextStartedActivity)

        deliver(location(), MockResponse().setResponseCode(401).setBody("""{"mssg":"expired"}"""))
        await { notAuthorized.got.size == 1 }
        deliver(location(), MockResponse().setResponseCode(401).setBody("Unauthorized"))
        await { notAuthorized.got.size == 2 }
        assertEquals(listOf("expired", ""), notAuthorized.got)
    }

    /**
     * With callback 77 saved, the fix should reach Dart as exactly one send_location call on the
     * background channel carrying 77 and the location map; single() fails on none or several.
     */
    @Test
    fun fixReachesDartWithTheStoredCallbackHandle() {
        PreferencesManager.saveSettings(app, mapOf(Keys.ARG_CALLBACK to 77L, Keys.ARG_SETTINGS to settings()))
        val calls = mutableListOf<MethodCall>()
        messenger.setDartHandler(Keys.BACKGROUND_CHANNEL_ID) { call, _ -> calls += call }

        deliver(location())
        await { calls.isNotEmpty() }
        assertEquals(Keys.BCM_SEND_LOCATION, calls.single().method)
        val args = calls.single().arguments as Map<*, *>
        assertEquals(77L, args[Keys.ARG_CALLBACK])
        val sent = args[Keys.ARG_LOCATION] as Map<*, *>
        // Types count here too: latitude and longitude as Doubles, accuracy and heading as Floats,
        // is_mocked as a Boolean.
        assertEquals(listOf(false, 4.6, -74.1, 5f, 90f), listOf(Keys.ARG_IS_MOCKED, Keys.ARG_LATITUDE,
                Keys.ARG_LONGITUDE, Keys.ARG_ACCURACY, Keys.ARG_HEADING).map { sent[it] })
    }

    /**
     * The nested settings map mixes Long, Int and Double values, so the round trip below checks
     * that each keeps its type; wake_lock_time appears only on request.
     */
    private fun settings(wakeLock: Boolean = false) = mapOf<Any, Any?>(
            Keys.ARG_NOTIFICATION_CHANNEL_NAME to "channel", Keys.ARG_NOTIFICATION_TITLE to "title",
            Keys.ARG_NOTIFICATION_MSG to "msg", Keys.ARG_NOTIFICATION_ICON to "icon",
            Keys.ARG_NOTIFICATION_ICON_COLOR to 255L, Keys.ARG_INTERVAL to 5, Keys.ARG_ACCURACY to 4,
            Keys.ARG_DISTANCE_FILTER to 0.5) + if (wakeLock) mapOf(Keys.ARG_WAKE_LOCK_TIME to 60) else mapOf()

    /**
     * The dispatcher saved alone appears in each later getSettings; the second saveSettings swaps
     * in the wake-lock settings and adds notification_callback while the dispatcher stays 11.
     */
    @Test
    fun settingsAndDispatcherAreReadBackInTheShapeTheyWereSaved() {
        PreferencesManager.saveCallbackDispatcher(app, mapOf(Keys.ARG_CALLBACK_DISPATCHER to 11L))
        assertEquals(11L, PreferencesManager.getCallbackDispatcher(app))

        PreferencesManager.saveSettings(app, mapOf(Keys.ARG_CALLBACK to 22L, Keys.ARG_SETTINGS to settings()))
        assertEquals(mapOf(Keys.ARG_CALLBACK_DISPATCHER to 11L, Keys.ARG_CALLBACK to 22L, Keys.ARG_SETTINGS to settings()),
                PreferencesManager.getSettings(app))

        PreferencesManager.saveSettings(app, mapOf(Keys.ARG_CALLBACK to 22L, Keys.ARG_NOTIFICATION_CALLBACK to 33L,
                Keys.ARG_SETTINGS to settings(wakeLock = true)))
        assertEquals(mapOf(Keys.ARG_CALLBACK_DISPATCHER to 11L, Keys.ARG_CALLBACK to 22L,
                Keys.ARG_NOTIFICATION_CALLBACK to 33L, Keys.ARG_SETTINGS to settings(wakeLock = true)),
                PreferencesManager.getSettings(app))
    }
}

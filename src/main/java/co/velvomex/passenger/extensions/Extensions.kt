/*
 * Kotlin extension helpers for reading JSON values and shared-preferences entries, plus a wrapper
 * that swallows IllegalStateException.
 */
package co.velvomex.passenger.extensions

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each element is cast unchecked to T, so a wrong T fails only where an element is used.
 */
fun <T : Any> JSONArray.iterator(): Iterator<T> =
    (0 until length()).asSequence().map { get(it) as T }.iterator()

/**
 * True for any JSON value, not only objects. The parse is strict, so empty or plain text is not JSON.
 */
fun String.isJson(): Boolean {
    return try {
        Gson().getAdapter(JsonElement::class.java).fromJson(this)
        true
    } catch (e: IOException) {
        false
    }
}

fun String.toJson(): JsonObject {
    return JsonParser.parseString(this).asJsonObject
}

@Throws(JSONException::class)
fun JSONObject.type(): Int {
    // A missing "t" field yields 0; a non-numeric one still throws JSONException.
    return if (has("t")) {
        getInt("t")
    } else 0
}

@Throws(JSONException::class)
fun JSONObject.isBookingInQueue(): Boolean {
    // Throws JSONException when the field is absent or cannot be read as a boolean.
    return getBoolean("booking_in_queue")
}

fun SharedPreferences.token(): String? {
    return getString("flutter.session_token", null)
}

fun SharedPreferences.baseUrl(): String? {
    // Falls back to a fixed default address when no base URL is stored.
    return getString("flutter.base_url", "https://api3.service.example/api/pssg/")
}

fun SharedPreferences.bookingId(): String? {
    return getString("flutter.driver_already_booking_id", null)
}

fun SharedPreferences.isPossibleViewNewInvitation(): Boolean {
    // Defaults to true when the flag was never stored.
    return getBoolean("flutter.is_completed_accept_booking", true)
}

fun SharedPreferences.currentToken(): String? {
    // Reads the key without the "flutter." prefix, which is a different entry from the one token()
    // reads.
    return getString("session_token", null)
}

inline fun ignoreIllegalState(fn: () -> Unit) = try {
    // Only IllegalStateException is caught and printed; other exceptions propagate.
    fn()
} catch (e: IllegalStateException) {
    e.printStackTrace()
}

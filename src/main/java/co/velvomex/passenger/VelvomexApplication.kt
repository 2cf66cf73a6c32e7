/*
 * Sets up the Facebook SDK and copies a saved session token into the Flutter preferences file when
 * the app process starts. The copy happens only when the Flutter file has no token, which carries
 * a sign-in token kept in the "prefs" file over to Dart code.
 */
package co.velvomex.passenger

import android.content.Context

import co.velvomex.passenger.backgroundlocator.LocatorService
import co.velvomex.passenger.extensions.currentToken
import co.velvomex.passenger.extensions.token

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

import io.flutter.app.FlutterApplication

class VelvomexApplication : FlutterApplication() {

    companion object {
        private const val PREFS= "prefs"
    }

    override fun onCreate() {
        super.onCreate()
        // The guard keeps a second setup from running if the SDK was already initialized.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId(getString(R.string.facebook_app_id))
            AppEventsLogger.activateApp(this@VelvomexApplication)
        }
        updateToken()
    }

    private fun updateToken() {
        val defaultSharedPreferences =
                getSharedPreferences(
                PREFS, Context.MODE_PRIVATE
        )

        val flutterSharedPreferences = getSharedPreferences(
                LocatorService.SHARED_PREFERENCES_FLUTTER, Context.MODE_PRIVATE
        )
        val authToken = flutterSharedPreferences.token()
        // The Flutter file's token is never overwritten. If currentToken also returns null,
        // putString with null removes the key, so the Flutter file stays without a token.
        if(authToken == null) {
            val authTokenSignIn = defaultSharedPreferences.currentToken()
            flutterSharedPreferences.edit().putString("flutter.session_token", authTokenSignIn).apply()
        }
    }


}

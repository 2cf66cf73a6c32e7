/*
 * Boots the app under Robolectric and prints what came up: the application class and its Facebook
 * app id, the launcher activity named by the package's launch intent, and the channels its engine
 * registered. Nothing is asserted, so the run fails only by exception, such as no launch intent or
 * a launcher that is not a FlutterActivity.
 */
package co.velvomex.passenger

import com.facebook.FacebookSdk
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (README): starts the app in its host, Robolectric, as the manifest joins it, and prints
 * what came up. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name} (Facebook app id ${FacebookSdk.getApplicationId()})")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(FlutterActivity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("Launcher activity: ${activity.javaClass.name}, resumed")
        println("Channels Dart can call or listen on:")
        activity.flutterEngine.dartExecutor.binaryMessenger.channels().forEach { println("  $it") }
    }
}

// Stand-in for Expo's host, which runs the app's modules for JavaScript: it finds the module through
// expo-module.config.json, gives it an AppContext with the foreground activity and calls its async
// functions off the main thread. phoneWithNfc() is the phone under Robolectric.
package jp.alvitor.nfc.stubs

import android.app.Activity
import android.content.pm.PackageManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ExpoHost(activity: Activity, config: File = File("expo-module.config.json")) {
    private val definition = run {
        // Only the first module listed is loaded here, whereas Expo registers every module named
        // under android.modules.
        val className = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules").getString(0)
        val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
        module.appContext = AppContext(activity)
        module.definition()
    }
    private val queue = Executors.newSingleThreadExecutor { Thread(it, "expo-module-queue").apply { isDaemon = true } }

    /** What JavaScript receives from `name(args)`: the value, or the CodedException it is rejected with. */
    fun callAsync(name: String, vararg args: Any?): Future<Any?> =
        queue.submit<Any?> { definition.asyncFunctions.getValue(name)(args.toList()) }
}

/** A phone with NFC, and its activity in the foreground. */
fun phoneWithNfc(): Activity {
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    return Robolectric.buildActivity(Activity::class.java).setup().get()
}

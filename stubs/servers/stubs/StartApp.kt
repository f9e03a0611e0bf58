/*
 * The start command's runner (not a test; run only when named: see README). It starts the stand-in
 * servers over folders (target/stub-data/{metoffice,ftp}), starts the app under Robolectric through
 * its launcher activity as Android would, optionally opens one drawer item (-Dapp.screen=<nav id
 * without "nav_">, or "settings"), and saves a PNG of the screen (-Dapp.png, default target/screen.png).
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alterex.sailinfo.R
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
class StartApp {
    @Test
    fun start() {
        val data = File(System.getProperty("app.data", "target/stub-data"))
        MetOfficeServer(File(data, "metoffice").apply { mkdirs() }, System.getProperty("app.apikey", "local-key")).start()
        DriveServer().start()
        LocalFtp.serve(File(data, "ftp").apply { mkdirs() })

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val launcher = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        var activity: Activity = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>, launch).setup().get()
        settle()

        when (val screen = System.getProperty("app.screen", "")) {
            "" -> {}
            "settings" -> shadowOf(activity).clickMenuItem(R.id.action_settings)
            else -> {
                val item = R.id::class.java.getField("nav_$screen").getInt(null)
                // Activities the app started before the drawer action are dropped here and never
                // run, unlike on a device, where each would open; only an activity started by the
                // drawer item itself is built and shown below.
                shadowOf(activity).clearNextStartedActivities()   // e.g. the location permission request
                activity.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(item, 0)
                shadowOf(activity).nextStartedActivity?.let { next ->
                    @Suppress("UNCHECKED_CAST")
                    activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                }
            }
        }
        settle()

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("app.png", "target/screen.png")).absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $png")
    }

    private fun settle() {
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
    }
}

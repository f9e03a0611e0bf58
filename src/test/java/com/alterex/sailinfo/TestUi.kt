package com.alterex.sailinfo

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.alterex.sailinfo.data.LiveDataRepository
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test helpers: run the main looper, and read and drive Compose screens through their semantics.
 * Compose recomposes only in the first test of a JVM that shows it (its UI dispatcher outlives a
 * Robolectric test), so each test class that needs recomposition holds one such test.
 */
object TestUi {
    fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A fresh LiveDataRepository for this test's application (the singleton outlives a test). */
    fun freshLiveData(): LiveDataRepository {
        LiveDataRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return LiveDataRepository.getInstance(ApplicationProvider.getApplicationContext())
    }

    /** A GPS fix from the device's location service (Robolectric's LocationManager). */
    fun simulateFix(lat: Double, long: Double, configure: Location.() -> Unit = {}) {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = long
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            configure()
        })
    }

    /** Runs the main looper (and real time for background threads) until [done] holds. */
    fun waitUntil(what: String, seconds: Int = 20, detail: () -> Any? = { null }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what: ${detail()}")
            idle(50)
            Thread.sleep(20)
        }
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // the activity's window and any dialog shown over it
        WindowManagerGlobal.getInstance().windowViews.forEach(::walk)
        return out
    }

    private fun SemanticsNode.text() =
        (config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
            listOfNotNull(config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)).joinToString(" ")

    /** Every text shown by Compose content on screen. */
    fun texts(): List<String> = nodes(false).map { it.text() }.filter { it.isNotEmpty() }

    fun clickText(text: String) {
        val node = nodes(true).firstOrNull { it.text() == text && SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("no clickable '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        humanPause()
    }

    /** A person's pace: what a tap or keystroke sets going in the background (a settings save) lands first. */
    private fun humanPause() {
        idle()
        Thread.sleep(50)
        idle()
    }

    /** Starts, as Android would, the activity that [from] last asked for. */
    fun startNext(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** Replaces the text of the field whose label is [label]. */
    fun typeInto(label: String, value: String) {
        val node = nodes(true).firstOrNull { SemanticsActions.SetText in it.config && it.text().startsWith("$label ") }
            ?: throw AssertionError("no field '$label' in ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        humanPause()
    }
}

/** Name (as given to the media store), relative path and bytes of each entry in Downloads. */
fun downloads(context: android.content.Context): List<Triple<String, String, ByteArray>> {
    val projection = arrayOf("_display_name", "relative_path", "_data")
    return context.contentResolver.query(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1), java.io.File(c.getString(2)).readBytes()) else null }.toList()
    }
}

/*
 * Enters the pin and committee boat marks as DDM text on the settings screen, then opens the start
 * line screen and feeds it a fix. The distance and time-to-burn text are compared with
 * StartLineCalculations run on the same numbers. The test then fires the gun and waits for the
 * log.
 */
package com.alterex.sailinfo

import com.alterex.sailinfo.util.StartLineCalculations
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Marks entered on the settings screen and a GPS fix give the start line's figures; the gun writes the snapshot. */
@RunWith(RobolectricTestRunner::class)
class StartLineScreenTest {
    @Test
    fun startLineFiguresFromSettingsAndPositionThenSnapshotAtTheGun() {
        val liveData = TestUi.freshLiveData()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        TestUi.idle()
        TestUi.typeInto("Pin latitude", "51° 34.700' N")
        TestUi.typeInto("Pin longitude", "009° 15.000' W")
        TestUi.typeInto("Committee boat latitude", "51° 34.700' N")
        TestUi.typeInto("Committee boat longitude", "009° 14.800' W")
        TestUi.clickText("Verbose logging")

        activity.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(R.id.nav_startline, 0)
        TestUi.idle()
        // Before live data is started, the screen shows only this prompt.
        assertTrue(TestUi.texts().contains("Enable GPS to see live start line data"))
        liveData.startLocationUpdates(false)
        TestUi.simulateFix(51.57, -9.248) { bearing = 0f }
        // The marks are the typed DDM as decimals: 34.700' = 51.578333, 15.000' W = -9.25, 14.800'
        // W = -9.246667. The 0.0 matches the fix bearing.
        val distance = StartLineCalculations.distanceToLine(51.57, -9.248, 0.0, 51.578333, -9.25, 51.578333, -9.246667, null, 0.0, 0.0, 0.0, 0.0)
        // 300 s minus the time to cover that distance at 5.0.
        val burn = 300.0 - StartLineCalculations.timeToLine(distance, 5.0)!!
        TestUi.waitUntil("start line figures") { TestUi.texts().contains(String.format(Locale.US, "Distance to line: %.1f m", distance)) }
        assertTrue(TestUi.texts().toString(), TestUi.texts().contains(String.format(Locale.US, "Time to burn: %.1f s", burn)))

        // Five -1m taps shorten the countdown before Start, so the test can reach the gun and its
        // +00:00 count-up.
        repeat(5) { TestUi.clickText("-1m") }
        TestUi.clickText("Start")
        TestUi.waitUntil("count-up after the gun") { TestUi.texts().contains("+00:00") }
        val log = File(activity.getExternalFilesDir(null), liveData.getLogFileName())
        TestUi.waitUntil("snapshot in the log") { log.exists() && log.readText().contains("SNAPSHOT AT T=0: StartSnapshot(distanceToLineM=") }
        assertTrue(log.readText().contains("CALC: T="))
    }
}

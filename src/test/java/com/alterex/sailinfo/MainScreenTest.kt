/*
 * Checks that a GPS fix reaches the main screen formatted: 51.5 and -9.25 as degrees and minutes,
 * 2.5722 m/s as 5.0 kn, plus the bearing, source and accuracy. The checks run once a GPS age such
 * as 1.2s ago is shown.
 */
package com.alterex.sailinfo

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun mainScreenShowsLiveDataWithItsGpsAge() {
        val liveData = TestUi.freshLiveData()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        liveData.startLocationUpdates(false)
        TestUi.simulateFix(51.5, -9.25) { speed = 2.5722f; bearing = 45f; accuracy = 4f }
        TestUi.waitUntil("GPS age on screen") { TestUi.texts().any { it.matches(Regex("""\d+\.\ds ago""")) } }
        val texts = TestUi.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("51° 30.0000' N  9° 15.0000' W", "5.0 kn", "45.0°", "Internal GPS", "4.0")))
    }
}

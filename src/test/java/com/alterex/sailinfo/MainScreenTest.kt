package com.alterex.sailinfo

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun mainScreenShowsLiveDataWithItsGpsAge() {
        val liveData = TestUi.freshLiveData()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        liveData.startLocationUpdates(false)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -9.25; speed = 2.5722f; bearing = 45f; accuracy = 4f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        TestUi.waitUntil("GPS age on screen") { TestUi.texts().any { it.matches(Regex("""\d+\.\ds ago""")) } }
        val texts = TestUi.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("51° 30.0000' N  9° 15.0000' W", "5.0 kn", "45.0°", "Internal GPS", "4.0")))
    }
}

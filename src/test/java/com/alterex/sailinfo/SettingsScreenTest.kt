/*
 * Fills every part of the Compose settings screen in MainActivity through TestUi. It then checks
 * that the same AppSettings come back from SettingsRepository and from a new SettingsViewModel
 * built over it. The steps cover start lines, a GPS capture, the start sequence, GPS offsets and
 * the NMEA connection.
 */
package com.alterex.sailinfo

import com.alterex.sailinfo.data.SettingsRepository
import com.alterex.sailinfo.model.AppSettings
import com.alterex.sailinfo.viewmodel.SettingsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Test
    fun everySettingIsSavedAndSurvivesANewViewModel() {
        val liveData = TestUi.freshLiveData()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        TestUi.idle()
        TestUi.clickText("Add start line")
        TestUi.clickText("Add start line")
        TestUi.typeInto("Line 1", "Harbour")
        TestUi.clickText("Delete")
        TestUi.typeInto("Line 1", "Bay")
        TestUi.typeInto("Pin label", "Orange buoy")
        TestUi.clickText("Capture GPS to Committee boat")
        // capturing switches live data on first
        TestUi.waitUntil("live data started") { liveData.liveData.value.nmeaStatus.startsWith("Disconnected (") }
        // 0.57923 × 60 = 34.7538 minutes, saved as the committee mark's latitude once the idle
        // lets the fix arrive.
        TestUi.simulateFix(51.57923, -9.25)
        TestUi.idle(1200)
        TestUi.typeInto("Capture 1 label", "RIB")
        TestUi.typeInto("Minutes", "3")
        TestUi.typeInto("Seconds", "30")
        TestUi.clickText("Save sequence")
        TestUi.clickText("Custom sequence")
        TestUi.typeInto("Target speed (kn)", "6.5")
        TestUi.clickText("Verbose logging")
        TestUi.typeInto("GPS to bow", "2.5")
        // A non-numeric starboard offset is saved as 0.0.
        TestUi.typeInto("GPS to starboard", "x")
        TestUi.clickText("Save offsets")
        TestUi.clickText("External NMEA")
        TestUi.typeInto("IP address", "127.0.0.1")
        TestUi.typeInto("Port", "2000")
        TestUi.clickText("Save connection")
        TestUi.clickText("UDP")
        TestUi.clickText("Use NMEA GPS")
        // This click turns the fallback off, as the saved false below shows.
        TestUi.clickText("Internal GPS fallback")
        TestUi.clickText("Record NMEA log")
        val onScreen = activity.settingsViewModel.uiState.value
        // Saves run in the background, so the test waits until the stored settings equal what the
        // screen shows before reading them back.
        TestUi.waitUntil("settings saved") { runBlocking { SettingsRepository(activity).loadSettings() } == onScreen }

        val viewModel = SettingsViewModel(SettingsRepository(activity), liveData)
        // A new view model starts at AppSettings() and loads asynchronously, so the wait ends once
        // its state has moved off the defaults.
        TestUi.waitUntil("settings loaded") { viewModel.uiState.value != AppSettings() }
        val saved: AppSettings = viewModel.uiState.value
        assertEquals(saved, runBlocking { SettingsRepository(activity).loadSettings() })
        val line = saved.startLine
        assertEquals(listOf("Bay", "New Start Line"), line.savedLines.map { it.label })
        assertEquals(0, line.activeLineIndex)
        assertEquals("Orange buoy", line.savedLines[0].pinMark.label)
        assertEquals("51° 34.7538' N" to "9° 15.0000' W", line.savedLines[0].committeeMark.let { it.lat to it.long })
        assertEquals(listOf("RIB"), line.recentGpsPositions.map { it.label })
        assertEquals(listOf(3, 30, true, "6.5", true), listOf(line.sequenceMinutes, line.sequenceSeconds, line.isCustomSequence, line.targetSpeed, line.verboseLoggingEnabled))
        // Only the bow offset was set, so stern and port stay at 0.0.
        assertEquals(listOf(2.5, 0.0, 0.0, 0.0), listOf(line.gpsToBowM, line.gpsToSternM, line.gpsToPortM, line.gpsToStarboardM))
        val nmea = saved.nmea
        assertEquals(listOf(true, "127.0.0.1", 2000, "UDP", true, false, true, true),
            listOf(nmea.useExternalNmea, nmea.ipAddress, nmea.port, nmea.protocol, nmea.useNmeaGps, nmea.useInternalGpsAsFallback, nmea.recordNmeaLog, nmea.isLiveEnabled))
    }
}

/*
 * Robolectric tests of rules kept by StartLineViewModel and SettingsViewModel, run on a real
 * SettingsRepository. Each start-line test saves settings, builds the view model, then waits until
 * its settings state holds that start line, so no assertion reads defaults. The over-the-line test
 * pushes simulated GPS fixes through TestUi while the timer moves it from pre-start to post-start.
 */
package com.alterex.sailinfo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alterex.sailinfo.data.SettingsRepository
import com.alterex.sailinfo.model.AppSettings
import com.alterex.sailinfo.model.StartLine
import com.alterex.sailinfo.model.StartLineMark
import com.alterex.sailinfo.model.StartLineSettings
import com.alterex.sailinfo.viewmodel.SettingsViewModel
import com.alterex.sailinfo.viewmodel.StartLineViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val liveData = TestUi.freshLiveData()
    private val settings = SettingsRepository(context)

    /**
     * The save finishes before the view model exists, and the wait compares with the saved value,
     * so a slow load cannot leave the previous settings in place.
     */
    private fun startLineViewModel(startLine: StartLineSettings = StartLineSettings()): StartLineViewModel {
        runBlocking { settings.saveSettings(AppSettings(startLine = startLine)) }
        return StartLineViewModel(settings, liveData, context).also { vm ->
            TestUi.waitUntil("settings loaded") { vm.settings.value.startLine == startLine }
        }
    }

    @Test
    fun timerClampsAtZeroSyncsDownToTheMinuteAndResetsToTheSequence() {
        val vm = startLineViewModel(StartLineSettings(sequenceMinutes = 4, sequenceSeconds = 30))
        assertEquals(270.0, vm.timerState.value.remainingSeconds, 0.0)
        // 4 min 30 s is 270 s; minus 23 leaves 247, and syncing drops it to the whole minute
        // below, 240.
        vm.addSeconds(-23)
        vm.syncTimer()
        assertEquals(240.0, vm.timerState.value.remainingSeconds, 0.0)
        // 240 − 300 would be −60; the countdown stops at 0.
        vm.addMinutes(-5)
        assertEquals(0.0, vm.timerState.value.remainingSeconds, 0.0)
        // The argument counts minutes: 1 gives 60 seconds.
        vm.setTimerDuration(1)
        assertEquals(60, vm.timerState.value.totalSeconds)
        // Reset goes back to the saved 4:30 sequence, not the last duration set, and leaves the
        // timer stopped.
        vm.resetTimer()
        assertEquals(270, vm.timerState.value.totalSeconds)
        assertFalse(vm.timerState.value.isRunning)
    }

    @Test
    fun overTheLineCountsOnlyBeforeTheGun() {
        // pin to the west, committee boat to the east: south of the line is the pre-start side
        val line = StartLine("Test", StartLineMark("Pin", "51° 34.700' N", "009° 15.000' W"), StartLineMark("CB", "51° 34.700' N", "009° 14.800' W"))
        val vm = startLineViewModel(StartLineSettings(savedLines = listOf(line), gpsToBowM = 10.0))
        liveData.startLocationUpdates(false)
        // The line runs along 51.5783° N; this fix at 51.57° N, heading north, is about 930 m
        // south of it, on the pre-start side.
        TestUi.simulateFix(51.57, -9.248) { bearing = 0f }
        TestUi.idle()
        assertTrue(vm.computedState.value.rawDistanceToLineM!! > 0)
        assertFalse(vm.computedState.value.isOCS)
        // heading north, the bow is the hull's corner nearest the line
        assertEquals(vm.computedState.value.rawDistanceToLineM!! - 10.0, vm.computedState.value.distanceToLineM!!, 0.01)
        TestUi.idle(1500)   // past the 1 s update interval
        // 51.58° N is about 185 m north of the line.
        TestUi.simulateFix(51.58, -9.248)
        TestUi.idle()
        assertTrue(vm.computedState.value.distanceToLineM!! < 0)
        assertTrue(vm.computedState.value.isOCS)
        vm.addMinutes(-5)
        vm.startTimer()
        TestUi.waitUntil("the gun") { vm.timerState.value.isPostStart }
        TestUi.idle()
        // After the gun the live state clears OCS and time to burn, while startSnapshot still
        // reports OCS.
        assertFalse(vm.computedState.value.isOCS)
        assertEquals(null, vm.computedState.value.timeToBurnSecs)
        assertTrue(vm.startSnapshot.value!!.isOCS)
        vm.stopTimer()
    }

    @Test
    fun deletingLinesKeepsOneLineAndTheActiveIndexInRange() {
        runBlocking { settings.saveSettings(AppSettings(startLine = StartLineSettings(savedLines = listOf(StartLine("A"), StartLine("B"), StartLine("C")), activeLineIndex = 1))) }
        val vm = SettingsViewModel(settings, liveData)
        TestUi.waitUntil("settings loaded") { vm.uiState.value.startLine.savedLines.size == 3 }
        // a line deleted before the active one leaves the same line active
        vm.deleteStartLine(0)
        assertEquals(0, vm.uiState.value.startLine.activeLineIndex)
        vm.setActiveStartLine(1)
        vm.deleteStartLine(1)
        assertEquals(0, vm.uiState.value.startLine.activeLineIndex)
        // Deleting the only line leaves one default line, "New Start Line", never an empty list.
        vm.deleteStartLine(0)
        assertEquals(listOf("New Start Line"), vm.uiState.value.startLine.savedLines.map { it.label })
        // With one line left, a capture call given 5 records no position.
        vm.updateGpsCapture(5, "ignored", "1", "2")
        assertTrue(vm.uiState.value.startLine.recentGpsPositions.isEmpty())
    }
}

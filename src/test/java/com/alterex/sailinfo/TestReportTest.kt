/*
 * Opens the start line screen by setting MainActivity's screen state, submits a test report with
 * commentary, and waits for the report to be appended to the live data log file.
 */
package com.alterex.sailinfo

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestReportTest {
    @Test
    fun submittedReportIsAppendedToTheLogWithItsCommentary() {
        val liveData = TestUi.freshLiveData()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.screen.value = MainActivity.Screen.START_LINE
        TestUi.idle()
        TestUi.clickText("Submit Test Report")
        assertTrue(TestUi.texts().contains("Start Line Test Report"))
        TestUi.typeInto("Commentary", "Bias looked right")
        // After this click the logged line reads wasCorrect=false, and snapshot is null because no
        // gun was fired in this test.
        TestUi.clickText("The figures were correct")
        TestUi.clickText("Submit")
        val log = File(activity.getExternalFilesDir(null), liveData.getLogFileName())
        TestUi.waitUntil("report in the log") { log.exists() && log.readText().contains("USER REPORT") }
        assertTrue(log.readText(), log.readText().contains("commentary=Bias looked right, wasCorrect=false, snapshot=null"))
    }
}

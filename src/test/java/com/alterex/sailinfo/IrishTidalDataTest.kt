/*
 * Drives IrishTidalDataActivity under Robolectric. Checkboxes pick areas, and the text field for
 * each area gives a file name. The download button fetches each checked area's file from a
 * temporary directory served through LocalFtp. The first test follows one download through to the
 * status text, the toast, the saved Downloads entries and the log. The second checks the
 * toggle-all button, the refusal to download with nothing selected and the log-clearing button.
 */
package com.alterex.sailinfo

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.LocalFtp

@RunWith(RobolectricTestRunner::class)
class IrishTidalDataTest {
    private val activity = Robolectric.buildActivity(IrishTidalDataActivity::class.java).setup().get()
    /**
     * Ordered North Shelf, West Shelf, Irish Sea, Celtic Sea, so indices 0, 2 and 3 below leave
     * West Shelf unchecked.
     */
    private val boxes = listOf(R.id.cbNorthShelf, R.id.cbWestShelf, R.id.cbIrishSea, R.id.cbCelticSea).map { activity.findViewById<CheckBox>(it)!! }

    /**
     * Each click idles the main looper so that posted work has run before the assertions.
     */
    private fun click(id: Int) = activity.findViewById<Button>(id)!!.performClick().also { TestUi.idle() }
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun checkedAreasAreFetchedByFtpIntoDatedDownloads() {
        val server = Files.createTempDirectory("ftp").toFile()
        File(server, "north.grb").writeBytes(byteArrayOf(1, 2, 3))
        File(server, "irish.grb").writeBytes(byteArrayOf(4, 5))
        LocalFtp.serve(server)
        mapOf(R.id.etNorthShelf to "north.grb", R.id.etIrishSea to "irish.grb", R.id.etCelticSea to "missing.grb")
            .forEach { (id, name) -> activity.findViewById<EditText>(id)!!.setText(name) }
        // Celtic Sea asks for missing.grb, which the server lacks, so 2 of 3 downloads succeed.
        listOf(0, 2, 3).forEach { boxes[it].isChecked = true }
        click(R.id.btnDownload)
        TestUi.waitUntil("downloads done") { text(R.id.tvStatus) == "Download Complete" }
        TestUi.idle()
        assertEquals("Downloaded 2 files", ShadowToast.getTextOfLatestToast())
        // Each saved name has today's date in yyyyMMdd form inserted before the extension and sits
        // under Download/Grib. A trailing .bin on a stored name is dropped before comparing.
        val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val saved = downloads(activity).associate { (name, path, bytes) -> name to (path to bytes.toList()) }
        assertEquals(mapOf("north_$date.grb" to ("Download/Grib" to listOf<Byte>(1, 2, 3)), "irish_$date.grb" to ("Download/Grib" to listOf<Byte>(4, 5))),
            saved.mapKeys { it.key.removeSuffix(".bin") })
        val log = text(R.id.tvLog)
        assertTrue(log, log.contains("Success: north.grb saved to Downloads.\n") && log.contains("Failed to retrieve: missing.grb\n"))
        assertTrue(log, log.contains("Completed. 2/3 files downloaded."))
    }

    @Test
    fun toggleAllChecksThenClearsAndNoSelectionIsRefused() {
        // With one box already checked, the first toggle checks all four and the second clears
        // them all.
        boxes[1].isChecked = true
        click(R.id.btnToggleAll)
        assertEquals(listOf(true, true, true, true), boxes.map { it.isChecked })
        click(R.id.btnToggleAll)
        assertEquals(listOf(false, false, false, false), boxes.map { it.isChecked })
        click(R.id.btnDownload)
        assertEquals("No areas selected", ShadowToast.getTextOfLatestToast())
        click(R.id.btnClearLog)
        assertEquals("Log Cleared.\n", text(R.id.tvLog))
    }
}

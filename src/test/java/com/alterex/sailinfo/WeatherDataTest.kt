/*
 * Robolectric tests of WeatherDataActivity against MetOfficeServer, a local server that serves
 * each subdirectory of the orders folder as an order and each file in it as a part. A test saves a
 * key, loads the orders into the spinner and downloads; the helpers poll until the pressed button
 * is enabled again. Each part is filled with its name's first letter, so the combined bytes show
 * the part order.
 */
package com.alterex.sailinfo

import android.text.InputType
import libcore.content.type.MimeMap
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.MetOfficeServer

@RunWith(RobolectricTestRunner::class)
class WeatherDataTest {
    private val orders = Files.createTempDirectory("orders").toFile()
    private val server = MetOfficeServer(orders, "good-key").start()
    private val activity = Robolectric.buildActivity(WeatherDataActivity::class.java).setup().get()

    init {
        // a device's media store takes GRIB files; Robolectric's needs the type named
        val mimeMap = MimeMap.getDefault().buildUpon().addMimeMapping("application/x-grib", listOf("grib")).build()
        // Kotlin runs this after the field initializers above, so the activity is created before
        // the mapping is set.
        MimeMap.setDefaultSupplier { mimeMap }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id)!!.setText(value)
    /**
     * Idling after each click lets the work the click posted run before the test reads the screen.
     */
    private fun click(id: Int) = activity.findViewById<Button>(id)!!.performClick().also { TestUi.idle() }
    private fun orderSpinner() = activity.findViewById<Spinner>(R.id.spnrMetOfficeOrders)!!

    /**
     * Each part holds size copies of its name's first character: "a-part" to 100 writes 100 'a's.
     */
    private fun order(name: String, vararg parts: Pair<String, Int>) = File(orders, name).apply {
        mkdirs()
        parts.forEach { (file, size) -> File(this, file).writeBytes(ByteArray(size) { file[0].code.toByte() }) }
    }

    private fun saveKeyAndLoadOrders(key: String) {
        type(R.id.etApiKey, key)
        type(R.id.etUsername, "sam")
        click(R.id.btnSaveNewApiKey)
        click(R.id.btnLoadMetOfficeOrders)
        TestUi.waitUntil("orders loaded") { activity.findViewById<Button>(R.id.btnLoadMetOfficeOrders)!!.isEnabled }
    }

    private fun download(done: String) {
        click(R.id.btnDownloadUKMOData)
        // The wait needs the button enabled and the progress text holding the expected message,
        // which may be a failure step.
        TestUi.waitUntil(done) { activity.findViewById<Button>(R.id.btnDownloadUKMOData)!!.isEnabled && text(R.id.progressTextView).contains(done) }
    }

    @Test
    fun downloadedOrderIsCombinedInAscendingSizeIntoDownloadsGrib() {
        // Parts of 300, 100 and 200 bytes must come out as 100 'a', 200 'b', then 300 'c',
        // smallest first.
        order("order-a", "c-part" to 300, "a-part" to 100, "b-part" to 200)
        order("order-b", "x" to 1)
        saveKeyAndLoadOrders("good-key")
        assertEquals(listOf("order-a", "order-b"), (0 until orderSpinner().count).map { orderSpinner().getItemAtPosition(it) })
        download("Complete! Saved to Downloads: order-a_")
        val (name, path, bytes) = downloads(activity).single()
        assertTrue(name, name.matches(Regex("""order-a_\d{8}_\d{6}_combined\.grib""")))
        assertEquals("Download/Grib", path)
        assertEquals(String(ByteArray(100) { 'a'.code.toByte() } + ByteArray(200) { 'b'.code.toByte() } + ByteArray(300) { 'c'.code.toByte() }), String(bytes))
        assertFalse(File(activity.cacheDir, "metoffice_files_order-a").exists())
    }

    @Test
    fun aFailedPartKeepsTheEarlierOnesAndTheRerunResumes() {
        val order = order("order-a", "a-part" to 10, "c-part" to 30)
        File(order, "b-part").mkdirs()   // the server can't serve it
        saveKeyAndLoadOrders("good-key")
        // The wait ends on the progress text for the failed second part: a-part stays cached as a
        // .grib_part, nothing for c-part is saved, and Downloads stays empty.
        download("Downloading 2/3: b-part")
        val parts = File(activity.cacheDir, "metoffice_files_order-a")
        assertEquals(listOf("a-part.grib_part"), parts.list()!!.toList())
        assertTrue(downloads(activity).isEmpty())

        // With b-part now a file, the rerun reuses the cached a-part (the log line below) and
        // combines 10 + 20 + 30 bytes.
        File(order, "b-part").delete()
        File(order, "b-part").writeBytes(ByteArray(20) { 'b'.code.toByte() })
        download("Complete!")
        assertTrue(text(R.id.tvLogOutput).contains("Skipping download (already exists): a-part.grib_part"))
        assertEquals("a".repeat(10) + "b".repeat(20) + "c".repeat(30), String(downloads(activity).single().third))
    }

    @Test
    fun aWrongKeyShowsTheErrorAndNoOrders() {
        order("order-a", "a-part" to 10)
        saveKeyAndLoadOrders("wrong-key")
        assertEquals("Error loading orders. Status: 401", ShadowToast.getTextOfLatestToast())
        // After the 401 only the "No Orders Found" placeholder is listed, so the download is
        // refused for want of an order.
        assertEquals("No Orders Found", orderSpinner().selectedItem)
        click(R.id.btnDownloadUKMOData)
        assertEquals("Met Office Order ID is not selected. Cannot download.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun apiKeysAreSavedShownEditedAndDeletedAndCacheAndLogCleared() {
        // Before any key is saved, an empty field is refused by both save and download.
        click(R.id.btnSaveNewApiKey)
        assertEquals("API Key field cannot be empty to save.", ShadowToast.getTextOfLatestToast())
        click(R.id.btnDownloadUKMOData)
        assertEquals("API Key is not selected or empty. Cannot download.", ShadowToast.getTextOfLatestToast())
        type(R.id.etApiKey, "first-key")
        click(R.id.btnSaveNewApiKey)
        assertEquals("API Key saved with ID: 1", ShadowToast.getTextOfLatestToast())
        assertEquals("first-key", text(R.id.etApiKey))
        // The field is changed without pressing save again, yet after Show the stored key reads
        // "edited-key".
        type(R.id.etApiKey, "edited-key")
        click(R.id.btnShowApiKey)
        assertEquals("Hide Key", text(R.id.btnShowApiKey))
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, activity.findViewById<EditText>(R.id.etApiKey)!!.inputType)
        assertEquals("edited-key", ApiKeyManager.loadApiKeys(activity).single().key)
        click(R.id.btnDeleteApiKey)
        assertTrue(ApiKeyManager.loadApiKeys(activity).isEmpty())

        // One metoffice_files_ directory exists, so the clear reports 1 and removes it.
        File(activity.cacheDir, "metoffice_files_order-x").mkdirs()
        click(R.id.btnClearCache)
        assertEquals("Cleared 1 cached download directories.", ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.cacheDir, "metoffice_files_order-x").exists())
        click(R.id.btnClearLog)
        // Afterwards the log holds only a timestamped "Log cleared." line.
        assertTrue(text(R.id.tvLogOutput).matches(Regex("""[\d:.]+: Log cleared.\n""")))
    }
}

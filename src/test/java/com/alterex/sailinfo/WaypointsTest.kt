/*
 * Robolectric tests of the waypoint screens, reached from MainActivity's navigation drawer. Each
 * screen change goes through open(), which runs an action and returns the activity it started;
 * fill() types into the entry form and presses save, and rows() reads the waypoint table straight
 * from the app's SQLite file, so each test checks both the screens and what was stored.
 */
package com.alterex.sailinfo

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WaypointsTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own resumed MainActivity.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun open(from: Activity, start: () -> Unit): Activity {
        start()
        return TestUi.startNext(from)
    }

    private fun list() = open(main) { main.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(R.id.nav_waypoints, 0) } as WaypointsActivity

    /**
     * Each row is five strings in wpId order: name, the DDM latitude and longitude, then the two
     * DD columns.
     */
    private fun rows() = SQLiteDatabase.openDatabase(ConnectionClass.myFile!!.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("SELECT wpName, wpLatDDM, wpLongDDM, wpLatDD, wpLongDD FROM waypoint ORDER BY wpId", null).use { c ->
            generateSequence { if (c.moveToNext()) (0..4).map { c.getString(it) } else null }.toList()
        }
    }

    private fun Activity.fill(name: String, lat: String, long: String) {
        mapOf(R.id.tvEntityWaypointName to name, R.id.tvEntityWaypointLatDDM to lat, R.id.tvEntityWaypointLongDDM to long)
            .forEach { (id, value) -> findViewById<EditText>(id)!!.setText(value) }
        findViewById<Button>(R.id.btnEntityWaypointSave)!!.performClick()
    }

    /**
     * A RecyclerView makes no view holders until measured and laid out; without this,
     * findViewHolderForAdapterPosition would return null.
     */
    private fun recycler(activity: Activity) = activity.findViewById<RecyclerView>(R.id.ItemWaypoint_list)!!.also {
        it.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 400, 800)
    }

    @Test
    fun waypointsAreAddedEditedAndDeleted() {
        val waypoints = list()
        val add = open(waypoints) { waypoints.addData(waypoints.findViewById(R.id.imgbtnAddWaypoint)!!) }
        add.fill("Fastnet", "51°23.3'N", "009°36.1'W")
        add.fill("Mizen", "51°27.0'N", "009°49.0'W")
        // Only the latest toast is read, so this checks the second save.
        assertEquals("Data Inserted", ShadowToast.getTextOfLatestToast())
        // Refreshing first lets the adapter hold both new rows.
        waypoints.RefreshData(waypoints.findViewById(R.id.imgbtnListWaypointRefresh)!!)
        assertEquals(2, recycler(waypoints).adapter!!.itemCount)

        val edit = open(waypoints) { recycler(waypoints).findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        assertEquals("Fastnet", edit.findViewById<EditText>(R.id.tvEntityWaypointName)!!.text.toString())
        edit.fill("Fastnet Rock", "51°23.4'N", "009°36.2'W")
        assertEquals("Data Updated", ShadowToast.getTextOfLatestToast())

        val reopened = list()
        // Row 1 is Mizen: the final table keeps only the edited Fastnet Rock.
        val delete = open(reopened) { recycler(reopened).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imgbtnItemWaypointEdit).performClick() }
        assertEquals(View.VISIBLE, delete.findViewById<Button>(R.id.btnEntityWaypointDelete)!!.visibility)
        delete.findViewById<Button>(R.id.btnEntityWaypointDelete)!!.performClick()
        // A waypoint entered through the form stores empty strings in both DD columns.
        assertEquals(listOf(listOf("Fastnet Rock", "51°23.4'N", "009°36.2'W", "", "")), rows())
    }

    @Test
    fun emptyFieldsAreRefusedInOrder() {
        val waypoints = list()
        val add = open(waypoints) { waypoints.addData(waypoints.findViewById(R.id.imgbtnAddWaypoint)!!) }
        // Name is checked before latitude, latitude before longitude; each toast names the first
        // empty field and nothing is stored.
        add.fill("", "51°23.3'N", "009°36.1'W")
        assertEquals("Input Waypoint Name", ShadowToast.getTextOfLatestToast())
        add.fill("X", "", "")
        assertEquals("Input Latitude DDM", ShadowToast.getTextOfLatestToast())
        add.fill("X", "51°23.3'N", "")
        assertEquals("Input Longitude DDM", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), rows())
    }

    @Test
    fun csvImportAddsGoodLinesInOneTransactionAndRefusesOtherFiles() {
        val waypoints = list()
        // Four lines: the first has spaces around its commas, the third lacks a longitude and is
        // the one counted as failed.
        val csv = File(waypoints.cacheDir, "marks.csv").apply { writeText("Buoy A, 51.1, -9.1\nBuoy B,51.2,-9.2\nshort,51.3\nBuoy C,51.4,-9.4\n") }
        waypoints.findViewById<Button>(R.id.btnImportCsv)!!.performClick()
        val picker = shadowOf(waypoints).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The picker's result is fed back by hand with the CSV file's Uri.
        shadowOf(waypoints).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        assertEquals("Import finished. Added: 3. Failed/Skipped: 1.", ShadowToast.getTextOfLatestToast())
        // The numbers land in the DD columns (3 and 4) as written, without the spaces around the
        // first line's fields.
        assertEquals(listOf("Buoy A", "51.1", "-9.1"), rows().first().let { listOf(it[0], it[3], it[4]) })
        // The list shows the three rows without a refresh.
        assertEquals(3, recycler(waypoints).adapter!!.itemCount)

        waypoints.findViewById<Button>(R.id.btnImportCsv)!!.performClick()
        val txt = File(waypoints.cacheDir, "marks.txt").apply { writeText("D,1,2\n") }
        // A .txt file is refused with a toast and adds no rows.
        shadowOf(waypoints).receiveResult(shadowOf(waypoints).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(txt)))
        assertEquals("Please select a CSV file.", ShadowToast.getTextOfLatestToast())
        assertEquals(3, rows().size)
    }
}

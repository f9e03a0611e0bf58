/*
 * Drives SailChoiceActivity, opened from MainActivity's drawer, with waypoints inserted straight
 * into the SQLite waypoint table. One test picks two waypoints, enters a true wind direction and
 * checks the heading and true wind angle against the same sums done here. The others check the
 * messages shown for no waypoints, a blank or non-numeric direction, and a waypoint not in DDM
 * form. They also check that the routes and about screens load their layouts.
 */
package com.alterex.sailinfo

import android.app.Activity
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SailChoiceTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun open(item: Int): Activity {
        main.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(item, 0)
        // The drawer only records an intent; startNext builds the activity that intent names.
        return TestUi.startNext(main)
    }

    /**
     * Each insert opens and closes its own connection, so the rows are on disk before a screen
     * reads them.
     */
    private fun waypoint(name: String, lat: String, long: String) =
        SQLiteDatabase.openDatabase(ConnectionClass.myFile!!.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            // as WaypointsEntity inserts it: only the DDM forms filled
            db.insert("waypoint", null, ContentValues().apply {
                put("wpName", name); put("wpLatDDM", lat); put("wpLongDDM", long)
                listOf("wpLatDMS", "wpLatDD", "wpLongDMS", "wpLongDD").forEach { put(it, "") }
            })
        }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun Activity.calculate(twd: String) {
        findViewById<EditText>(R.id.tvSailChoiceTrueWindDirection)!!.setText(twd)
        findViewById<Button>(R.id.btnCalculateHeading)!!.performClick()
    }

    @Test
    fun headingAndTrueWindAngleBetweenTwoWaypoints() {
        waypoint("Start", "51°30.0'N", "009°30.0'W")
        waypoint("Finish", "51°40.0'N", "009°10.0'W")
        val screen = open(R.id.nav_sailchoice)
        // Index 1 picks Finish as the destination, and the from spinner stays on Start.
        screen.findViewById<Spinner>(R.id.spnrSailChoiceToWaypoint)!!.setSelection(1)
        TestUi.idle()
        assertEquals(listOf("51°30.0'N", "009°30.0'W", "51°40.0'N", "009°10.0'W"),
            listOf(R.id.tvSailChoiceFromWaypointLatDDM, R.id.tvSailChoiceFromWaypointLongDDM, R.id.tvSailChoiceToWaypointLatDDM, R.id.tvSailChoiceToWaypointLongDDM).map { screen.text(it) })
        screen.calculate("200")
        // the code's great-circle bearing, with DDM read as degrees + minutes/60 and W made negative
        val (lat1, lat2, dLon) = listOf(51.5, 51.0 + 40.0 / 60, -(9.0 + 10.0 / 60) + 9.5).map { Math.toRadians(it) }
        // This is the initial great-circle bearing normalised to 0..360, about 51° for these
        // points.
        val heading = (Math.toDegrees(atan2(sin(dLon) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon))) + 360) % 360
        assertEquals(String.format(Locale.getDefault(), "Heading: %.2f°", heading), screen.text(R.id.tvSailChoiceHeading))
        // Wraps 200 − heading into −180..180. Here that is about 149, which is positive, so
        // Starboard; a negative value would read Port.
        val twa = ((200 - heading) % 360 + 540) % 360 - 180
        assertEquals(String.format(Locale.getDefault(), "TWA: %.1f° %s", kotlin.math.abs(twa), if (twa < 0) "Port" else "Starboard"), screen.text(R.id.tvSailChoiceTrueWindAngle))
    }

    @Test
    fun missingWaypointsBadCoordinatesAndBadWindAreReported() {
        // Opened before any waypoint exists, so neither spinner has anything to select.
        val empty = open(R.id.nav_sailchoice)
        empty.calculate("200")
        assertEquals("Select both waypoints", empty.text(R.id.tvSailChoiceHeading))

        waypoint("Start", "51°30.0'N", "009°30.0'W")
        waypoint("Odd", "51.5", "-9.5")
        // A new screen is opened so that its spinners load the two rows just inserted.
        val screen = open(R.id.nav_sailchoice)
        screen.calculate("")
        assertEquals("TWA: Enter TWD", screen.text(R.id.tvSailChoiceTrueWindAngle))
        assertEquals("Enter True Wind Direction", ShadowToast.getTextOfLatestToast())
        screen.calculate("north")
        assertEquals("TWA: Invalid TWD", screen.text(R.id.tvSailChoiceTrueWindAngle))
        assertEquals("Invalid number", screen.findViewById<EditText>(R.id.tvSailChoiceTrueWindDirection)!!.error.toString())
        // Index 1 is Odd, whose decimal 51.5 and -9.5 are not in DDM form.
        screen.findViewById<Spinner>(R.id.spnrSailChoiceToWaypoint)!!.setSelection(1)
        TestUi.idle()
        screen.calculate("200")
        assertEquals("Error: Invalid coordinate format", screen.text(R.id.tvSailChoiceHeading))
    }

    @Test
    fun routesAndAboutOpenWithTheirLayouts() {
        // The routes screen is checked only for its title text.
        assertEquals("Routes", open(R.id.nav_routes).text(R.id.textViewRoutes))
        val about = open(R.id.nav_about)
        assertEquals(about.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0).javaClass, android.widget.LinearLayout::class.java)
        assertEquals("SailInfo", (about.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text.toString() })
    }
}

/*
 * Starts MainActivity under Robolectric and checks what starting it sets up: the waypoint table's
 * columns in the SQLite file named by ConnectionClass, and the request for location permission. It
 * then checks that each drawer item starts its activity, while start line, settings and home
 * switch the activity's screen state instead.
 */
package com.alterex.sailinfo

import android.Manifest
import android.database.sqlite.SQLiteDatabase
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startShowsVersionCreatesWaypointTableAndAsksForLocation() {
        val activity = start()
        assertEquals("Version 1.1.0.0365", activity.findViewById<TextView>(R.id.textViewAppVersion)!!.text.toString())
        assertEquals("sailinfo.db", ConnectionClass.db_name)
        SQLiteDatabase.openDatabase(ConnectionClass.myFile!!.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("PRAGMA table_info(waypoint)", null).use { c ->
                val columns = generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList()
                assertEquals(listOf("wpId", "wpName", "wpLatDDM", "wpLatDMS", "wpLatDD", "wpLongDDM", "wpLongDMS", "wpLongDD"), columns)
            }
        }
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun drawerAndToolbarOpenEveryScreen() {
        val activity = start()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view)!!.menu
        val activities = mapOf(
            R.id.nav_waypoints to WaypointsActivity::class.java, R.id.nav_sailchoice to SailChoiceActivity::class.java,
            R.id.nav_routes to RoutesActivity::class.java, R.id.nav_weatherdata to WeatherDataActivity::class.java,
            R.id.nav_irish_tidal_data to IrishTidalDataActivity::class.java, R.id.nav_about to AboutActivity::class.java,
        )
        // Each nextStartedActivity call removes the intent it returns, so every pass of the loop
        // sees only the activity its own item started.
        for ((item, cls) in activities) {
            menu.performIdentifierAction(item, 0)
            assertEquals(cls.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        // These three items start no activity; they set activity.screen, which the test reads
        // back.
        menu.performIdentifierAction(R.id.nav_startline, 0)
        assertEquals(MainActivity.Screen.START_LINE, activity.screen.value)
        // Settings is an options menu item on the toolbar, not a drawer item.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(MainActivity.Screen.SETTINGS, activity.screen.value)
        menu.performIdentifierAction(R.id.nav_home, 0)
        assertEquals(MainActivity.Screen.MAIN, activity.screen.value)
    }
}

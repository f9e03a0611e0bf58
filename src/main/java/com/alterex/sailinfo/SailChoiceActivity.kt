/*
 * Lets the user pick a start and a destination waypoint from a SQLite table and shows each one's
 * degrees-decimal-minutes coordinates. On a button press it computes the initial great-circle
 * bearing between them and the true wind angle relative to that bearing. onCreate opens the
 * database, fills waypointList once, and binds both spinners to one adapter built from that list,
 * so a spinner position indexes straight into waypointList. The selection listeners copy
 * coordinates into TextViews, and the heading calculation reads those TextViews back rather than
 * the list, so its inputs are whatever the listeners last wrote.
 */
package com.alterex.sailinfo

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.alterex.sailinfo.databinding.ActivitySailchoiceBinding

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class SailChoiceActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySailchoiceBinding
    /**
     * Opened in onCreate and closed in onDestroy; loadWaypoints dereferences it with !!, so it
     * must run after the open.
     */
    private var db: SQLiteDatabase? = null
    private val waypointList = ArrayList<WaypointsDataset>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySailchoiceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val myFile = ConnectionClass.myFile
        // Throws if ConnectionClass.myFile has not been set before this activity starts.
        db = SQLiteDatabase.openOrCreateDatabase(myFile!!.absolutePath, null, null)

        // Must precede setupSpinners, which builds its adapter from the list as it stands at that
        // moment.
        loadWaypoints()
        setupSpinners()

        binding.btnCalculateHeading.setOnClickListener {
            calculateAndDisplayHeading()
        }
    }

    override fun onDestroy() {
        db?.close()
        super.onDestroy()
    }

    private fun loadWaypoints() {
        waypointList.clear()
        // Columns are read by index, so the table's column order matters: id, name, latitude in
        // DDM, DMS and DD, then longitude in DDM, DMS and DD.
        val cursor: Cursor = db!!.rawQuery("SELECT * FROM waypoint", null)
        if (cursor.moveToFirst()) {
            do {
                val waypointId = cursor.getInt(0)
                val waypointName = cursor.getString(1)
                val waypointLatDDM = cursor.getString(2)
                val waypointLongDDM = cursor.getString(5)
                val waypointLatDMS = cursor.getString(3)
                val waypointLongDMS = cursor.getString(6)
                val waypointLatDD = cursor.getString(4)
                val waypointLongDD = cursor.getString(7)

                // The constructor takes all latitude forms before the longitude forms, which is
                // the same order as the columns.
                val itemDS = WaypointsDataset(
                    waypointId, waypointName, waypointLatDDM, waypointLatDMS,
                    waypointLatDD, waypointLongDDM, waypointLongDMS, waypointLongDD
                )
                waypointList.add(itemDS)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    private fun setupSpinners() {
        // A copied array, so later changes to waypointList would not reach the spinners.
        val waypointNames = waypointList.map { it.waypointName }.toTypedArray()
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, waypointNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Both spinners share one adapter, so position i means waypointList[i] in either spinner.
        binding.spnrSailChoiceFromWaypoint.adapter = adapter
        binding.spnrSailChoiceToWaypoint.adapter = adapter

        // A Spinner with a non-empty adapter normally reports its initial selection too, so the
        // coordinate TextViews fill with the first waypoint without any user action.
        binding.spnrSailChoiceFromWaypoint.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                updateFromWaypointCoordinates(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        binding.spnrSailChoiceToWaypoint.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                updateToWaypointCoordinates(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun updateFromWaypointCoordinates(position: Int) {
        // The position comes from the shared adapter, so it stays within waypointList's bounds.
        val selectedWaypoint = waypointList[position]
        binding.tvSailChoiceFromWaypointLatDDM.text = selectedWaypoint.waypointLatDDM
        binding.tvSailChoiceFromWaypointLongDDM.text = selectedWaypoint.waypointLongDDM
    }

    private fun updateToWaypointCoordinates(position: Int) {
        val selectedWaypoint = waypointList[position]
        binding.tvSailChoiceToWaypointLatDDM.text = selectedWaypoint.waypointLatDDM
        binding.tvSailChoiceToWaypointLongDDM.text = selectedWaypoint.waypointLongDDM
    }

    private fun calculateAndDisplayHeading() {
        // An empty waypoint list gives AdapterView.INVALID_POSITION.
        if (binding.spnrSailChoiceFromWaypoint.selectedItemPosition == AdapterView.INVALID_POSITION ||
            binding.spnrSailChoiceToWaypoint.selectedItemPosition == AdapterView.INVALID_POSITION) {
            binding.tvSailChoiceHeading.text = "Select both waypoints"
            return
        }

        // Get waypoint coordinates from TextViews
        val fromLatDDM = binding.tvSailChoiceFromWaypointLatDDM.text.toString()
        val fromLongDDM = binding.tvSailChoiceFromWaypointLongDDM.text.toString()
        val toLatDDM = binding.tvSailChoiceToWaypointLatDDM.text.toString()
        val toLongDDM = binding.tvSailChoiceToWaypointLongDDM.text.toString()

        // Convert DDM to Decimal Degrees (DD)
        val fromLat = ddmToDecimalDegrees(fromLatDDM)
        val fromLong = ddmToDecimalDegrees(fromLongDDM)
        val toLat = ddmToDecimalDegrees(toLatDDM)
        val toLong = ddmToDecimalDegrees(toLongDDM)

        // Check for null conversions before using values
        if (fromLat == null || fromLong == null || toLat == null || toLong == null) {
            binding.tvSailChoiceHeading.text = "Error: Invalid coordinate format"
            Log.e("SailChoiceActivity", "DDM Conversion failed: fromLat=$fromLat, fromLong=$fromLong, toLat=$toLat, toLong=$toLong")
            return
        }

        // Always in the range [0, 360).
        val heading = calculateBearing(fromLat, fromLong, toLat, toLong)
        binding.tvSailChoiceHeading.text = "Heading: %.2f°".format(heading)

        // Calculate True Wind Angle
        val trueWindDirectionString = binding.tvSailChoiceTrueWindDirection.text.toString()
        if (trueWindDirectionString.isBlank()) {
            Toast.makeText(this, "Enter True Wind Direction", Toast.LENGTH_SHORT).show()
            binding.tvSailChoiceTrueWindAngle.text = "TWA: Enter TWD"
        } else {
            val trueWindDirectionDegrees = trueWindDirectionString.toDoubleOrNull()
            if (trueWindDirectionDegrees != null) {
                binding.tvSailChoiceTrueWindDirection.error = null // Clear any previous error
                val trueWindAngleResult = calculateTrueWindAngle(heading, trueWindDirectionDegrees) // Pass 'heading' from boat's course
                // The sign is dropped because the side is given in words: an angle of -45 shows as
                // "45.0° Port".
                binding.tvSailChoiceTrueWindAngle.text = "TWA: %.1f° %s".format(abs(trueWindAngleResult.angle), trueWindAngleResult.portOrStarboard)
            } else {
                binding.tvSailChoiceTrueWindAngle.text = "TWA: Invalid TWD"
                binding.tvSailChoiceTrueWindDirection.error = "Invalid number"
                Log.e("SailChoiceActivity", "Invalid True Wind Direction input: $trueWindDirectionString")
            }
        }
    }

    /**
     * angle lies in (-180, 180]; negative values mean the wind is on the port side.
     */
    data class TrueWindAngleResult(val angle: Double, val portOrStarboard: String)

    /**
     * The loops fold the raw difference into (-180, 180]. For example, TWD 30 and heading 350 give
     * -320, and adding 360 gives 40 Starboard. TWD 180 with heading 0 stays 180 because only
     * values above 180 are reduced, and a twa of 0 counts as Starboard.
     */
    private fun calculateTrueWindAngle(courseHeading: Double, trueWindDirection: Double): TrueWindAngleResult {
        var twa = trueWindDirection - courseHeading
        while (twa <= -180) {
            twa += 360
        }
        while (twa > 180) {
            twa -= 360
        }
        val portOrStarboard = if (twa < 0) "Port" else "Starboard"
        return TrueWindAngleResult(twa, portOrStarboard)
    }

    /**
     * Initial great-circle bearing. atan2 returns (-180, 180], and the shift maps that to [0,
     * 360). For example, going from (0, 0) to (0, 1) gives dLon of 1°, y = sin 1° and x = 0, so
     * the bearing is 90. Identical points give atan2(0, 0) = 0.
     */
    private fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = Math.toRadians(lon2 - lon1)
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)

        val y = sin(dLon) * cos(lat2Rad)
        val x = cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * cos(lat2Rad) * cos(dLon)

        var bearing = Math.toDegrees(atan2(y, x))

        if (bearing < 0) {
            bearing += 360
        }

        return bearing
    }

    /**
     * Parses text such as 49°17.5'N. The part before ° is degrees, and only the digits and dots
     * after it count as minutes, so 49°17.5' gives 49 + 17.5/60 ≈ 49.2917. An S or W after the °
     * makes the result negative, so 009°30.0'W gives -9.5. Returns null for blank input, text
     * without exactly one °, non-numeric degrees or no minute digits.
     */
    private fun ddmToDecimalDegrees(ddm: String): Double? {
        if (ddm.isBlank()) return null // Check for blank input
        val parts = ddm.split("°")
        if (parts.size != 2) return null // Invalid DDM format
        return try {
            val degrees = parts[0].toDouble()
            val minutes = parts[1].filter { it.isDigit() || it == '.' }.let { minString ->
                if (minString.isNotBlank()) minString.toDouble() else return null
            }
            // Any S or W anywhere after the degree sign flips the sign, whether or not it is a
            // hemisphere letter.
            val hemisphereSign = if (parts[1].any { it in "SsWw" }) -1 else 1
            hemisphereSign * (degrees + minutes / 60.0)
        } catch (e: NumberFormatException) {
            null
        }
    }
}

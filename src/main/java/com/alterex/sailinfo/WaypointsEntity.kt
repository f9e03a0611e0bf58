/*
 * Android screen for adding, editing or deleting one row of the waypoint table in an SQLite
 * database, opened from the file path in ConnectionClass.myFile. onCreate opens the database and
 * reads the "msg" and "waypointId" intent extras. With "add" the screen is in insert mode; with
 * "edit" it loads the row through showData and shows the delete button. The save click handler
 * sends the work to insertData or updateData, based on msg. Both check the three text fields
 * before writing. The database handle opened in onCreate is used by every handler and closed in
 * onDestroy.
 */
package com.alterex.sailinfo

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.alterex.sailinfo.databinding.ActivityWaypointBinding
import java.io.File

// Class for create/edit Waypoint
class WaypointsEntity : AppCompatActivity() {
    private lateinit var binding: ActivityWaypointBinding
    private var myFile: File? = null
    private var db : SQLiteDatabase? = null
    private lateinit var msg : String
    /**
     * Row key used in the WHERE clauses of showData, updateData and the delete handler; it stays 0
     * when the extra is missing.
     */
    private var waypointId : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityWaypointBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pads the root view by the system bar insets so content set edge-to-edge is not drawn
        // under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        myFile = ConnectionClass.myFile
        // ConnectionClass.myFile must be set before this screen starts, because the !! throws
        // otherwise.
        db = SQLiteDatabase.openOrCreateDatabase(myFile!!.absolutePath, null, null)

        //receive intent
        val i = intent
        // toString turns a missing extra into "null", which matches neither mode, so the button
        // keeps its layout text and save does nothing.
        msg = i.getStringExtra("msg").toString()
        waypointId = i.getIntExtra("waypointId",0)
        if(msg == "add"){
            binding.btnEntityWaypointSave.text = "Insert Data"
        }
        else if (msg == "edit"){
            binding.btnEntityWaypointSave.text = "Update Data"
            binding.btnEntityWaypointDelete.visibility = View.VISIBLE
            // Runs after db is opened above, since showData queries it.
            showData()
        }
    }

    override fun onDestroy() {
        // Closed before super so the handle is released when the screen goes away, including after
        // finish in the delete handler.
        db?.close()
        super.onDestroy()
    }

    //function to insert data
    private fun insertData() {
        val waypointName = binding.tvEntityWaypointName.text.toString()
        val waypointLatDDM = binding.tvEntityWaypointLatDDM.text.toString()
        // The DMS and DD columns are stored as empty strings; only the DDM values come from the
        // form.
        val waypointLatDMS = ""
        val waypointLatDD = ""
        val waypointLongDDM = binding.tvEntityWaypointLongDDM.text.toString()
        val waypointLongDMS = ""
        val waypointLongDD = ""

        // Fields are checked in order (name, latitude, longitude). The first empty one gets a
        // toast and focus, and nothing is written.
        if (binding.tvEntityWaypointName.text.toString().isEmpty()) {
            Toast.makeText(this,"Input Waypoint Name",Toast.LENGTH_SHORT).show()
            binding.tvEntityWaypointName.requestFocus()
        }
        else if (binding.tvEntityWaypointLatDDM.text.toString().isEmpty()) {
            Toast.makeText(this,"Input Latitude DDM",Toast.LENGTH_SHORT).show()
            binding.tvEntityWaypointLatDDM.requestFocus()
        }
        else if (binding.tvEntityWaypointLongDDM.text.toString().isEmpty()) {
            Toast.makeText(this,"Input Longitude DDM",Toast.LENGTH_SHORT).show()
            binding.tvEntityWaypointLongDDM.requestFocus()
        }
        else {
            try {
                val contentValues = ContentValues()
                contentValues.put("wpName",waypointName)
                contentValues.put("wpLatDDM",waypointLatDDM)
                contentValues.put("wpLatDMS",waypointLatDMS)
                contentValues.put("wpLatDD",waypointLatDD)
                contentValues.put("wpLongDDM",waypointLongDDM)
                contentValues.put("wpLongDMS",waypointLongDMS)
                contentValues.put("wpLongDD",waypointLongDD)
                db!!.insert("waypoint",null, contentValues)
                Toast.makeText(this,"Data Inserted", Toast.LENGTH_SHORT).show()
                // Clearing the fields lets another waypoint be entered without leaving the screen.
                clearWaypointEntity()
            } catch (ex : Exception) {
                Toast.makeText(this,"insert: ${ex.message}",Toast.LENGTH_LONG).show()
            }
        }
    }

    //function to update data
    private fun updateData() {
        val waypointName = binding.tvEntityWaypointName.text.toString()
        val waypointLatDDM = binding.tvEntityWaypointLatDDM.text.toString()
        val waypointLongDDM = binding.tvEntityWaypointLongDDM.text.toString()

        if (binding.tvEntityWaypointName.text.toString().isEmpty()) {
            Toast.makeText(this,"Input Waypoint Name",Toast.LENGTH_SHORT).show()
            binding.tvEntityWaypointName.requestFocus()
        }
        else if (binding.tvEntityWaypointLatDDM.text.toString().isEmpty()) {
            Toast.makeText(this,"Input Latitude DDM",Toast.LENGTH_SHORT).show()
            binding.tvEntityWaypointLatDDM.requestFocus()
        }
        else if (binding.tvEntityWaypointLongDDM.text.toString().isEmpty()) {
            Toast.makeText(this,"Input Longitude DDM",Toast.LENGTH_SHORT).show()
            binding.tvEntityWaypointLongDDM.requestFocus()
        }
        else {
            try {
                val contentValues = ContentValues()
                contentValues.put("wpName",waypointName)
                contentValues.put("wpLatDDM",waypointLatDDM)
                // Only the name and DDM columns are set, so the stored DMS and DD values are left
                // as they were.
                contentValues.put("wpLongDDM",waypointLongDDM)
                // The row is chosen by inlining waypointId into the clause, for example "wpId =7".
                db!!.update("waypoint",contentValues,"wpId =$waypointId",null)
                Toast.makeText(this,"Data Updated", Toast.LENGTH_SHORT).show()
                // The screen stays in edit mode after clearing, so the next save updates the same
                // row again.
                clearWaypointEntity()
            } catch(ex : Exception)  {
                Toast.makeText(this,ex.message.toString(),Toast.LENGTH_LONG).show()
            }
        }
    }

    //function to clear item in entry box
    private fun clearWaypointEntity() {
        binding.tvEntityWaypointName.text.clear()
        binding.tvEntityWaypointLatDDM.text.clear()
        binding.tvEntityWaypointLongDDM.text.clear()
    }

    //function for onclick run insert/update data
    fun btnEntityWaypointSaveClick(view:View) {
        if (msg == "add") {
            insertData()
        }
        else if (msg == "edit") {
            updateData()
        }
    }

    //function for onclick run delete data
    fun btnEntityWaypointDeleteClick(view:View) {
        // Removes the row with this wpId, then finish closes the screen, which leads to onDestroy
        // closing db.
        db!!.delete("waypoint", "wpId =" + waypointId, null)
        Toast.makeText(this,"Data Deleted", Toast.LENGTH_SHORT).show()
        finish()
    }

    //function to show waypoint data
    private fun showData() {
        try {
            // SELECT * is read by position. Indices 1, 2 and 5 are taken as name, latitude DDM and
            // longitude DDM, so the table's column order must match.
            val cursor : Cursor = db!!.rawQuery("SELECT * FROM waypoint WHERE wpId = $waypointId", null)
            // No matching row leaves the fields blank.
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    binding.tvEntityWaypointName.setText(cursor.getString(1).toString())
                    binding.tvEntityWaypointLatDDM.setText(cursor.getString(2).toString())
                    binding.tvEntityWaypointLongDDM.setText(cursor.getString(5).toString())
                }
            }
            cursor.close()
        } catch (ex : Exception) {
            Toast.makeText(this,ex.message.toString(),Toast.LENGTH_SHORT).show()
        }
    }
}

package com.alterex.sailinfo

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.alterex.sailinfo.databinding.ActivityWaypointsBinding
import android.database.sqlite.SQLiteDatabase
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

class WaypointsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWaypointsBinding
    private var db: SQLiteDatabase? = null
    private var myFile: File? = null
    private var context: Context? = null
    private lateinit var itemArraylist: ArrayList<WaypointsDataset>

    // --- ActivityResultLauncher for File Picker ---
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    // Companion Object - Best practice for constants like TAG
    companion object {
        private const val TAG = "WaypointsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWaypointsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Apply padding for the system bars
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Database Setup
        myFile = ConnectionClass.myFile
        // myFile is expected to be set by ConnectionClass
        db = SQLiteDatabase.openOrCreateDatabase(myFile!!.absolutePath, null, null)

        context = this

        // RecyclerView Setup
        binding.ItemWaypointList.layoutManager = LinearLayoutManager(this)
        binding.ItemWaypointList.hasFixedSize()
        itemArraylist = ArrayList()
        showDataList() // Load initial data

        // --- Initialize File Picker Launcher ---
        filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Safely access data URI
                result.data?.data?.let { uri ->
                    Log.d(TAG, "File selected: $uri")
                    // Check filename and provide feedback
                    val fileName = getFileName(uri)
                    // Comparing with true makes a null file name count as non-CSV.
                    if (fileName?.endsWith(".csv", ignoreCase = true) == true) {
                        importWaypointsFromUri(uri)
                    } else {
                        Toast.makeText(this, "Please select a CSV file.", Toast.LENGTH_LONG).show()
                        Log.w(TAG, "Non-CSV file selected: $fileName")
                    }
                }
            } else {
                Log.d(TAG, "File selection cancelled or failed.")
            }
        }

        binding.btnImportCsv.setOnClickListener {
            openFilePicker()
        }
    } // --- End of onCreate ---


    // --- Function to launch the file picker ---
    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        val mimeTypes = arrayOf(
            "text/csv",
            "text/comma-separated-values",
            "application/csv",
            "application/vnd.ms-excel",
            "text/plain"
        )
        intent.type = "*/*"
        // Only this last type assignment takes effect. EXTRA_MIME_TYPES lists the other accepted
        // types.
        intent.type = "text/csv"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        try {
            filePickerLauncher.launch(intent)
            Log.d(TAG, "File picker launched with multiple MIME types hint.")
        } catch (e: Exception) {
            // Launch failures are ignored
        }
    } // --- End of openFilePicker ---

    // --- Helper function to get filename from URI ---
    private fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            try {
                // Use contentResolver safely
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // If the cursor has no display-name column, getColumnIndex gives -1 and
                        // getString throws. The catch below then leaves result null, so the path
                        // fallback is used.
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting file name from content resolver", e)
            }
        }
        // Fallback for non-content URIs or if display name isn't found
        if (result == null) {
            // Falls back to the last path segment. For example, "/docs/marks.csv" gives
            // "marks.csv".
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        Log.d(TAG, "getFileName for URI $uri resolved to: $result")
        return result
    } // --- End of getFileName ---


    // --- Function to Import Waypoints (Using Transactions) ---
    private fun importWaypointsFromUri(uri: Uri) {
        val contentResolver = applicationContext.contentResolver
        var importedCount = 0
        var failedCount = 0
        var lineCount = 0

        Log.i(TAG, "Starting CSV import from URI: $uri")
        // If there is no database, the import returns before starting a transaction and shows no
        // toast.
        val database = db ?: return // Early exit if db is null
        // One transaction covers the whole file, so its rows are committed together or not at all.
        database.beginTransaction() // Start transaction

        try {
            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream == null) {
                Toast.makeText(this, "Failed to open file stream from URI.", Toast.LENGTH_LONG).show()
                Log.e(TAG, "InputStream is null for URI: $uri after openInputStream call")
                // Returning here still runs the finally block: the transaction ends without being
                // marked successful, so it rolls back, and the summary toast shows zero counts.
                return
            }
            inputStream.use { stream ->
                BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
                    var line: String?

                    while (reader.readLine().also { line = it } != null) {
                        lineCount++
                        val currentLine = line ?: continue
                        // A plain comma split with no quote handling. For example, "Buoy, 50.1,
                        // -1.2" becomes ["Buoy", "50.1", "-1.2"]. Columns after the third are
                        // ignored.
                        val columns = currentLine.split(',').map { it.trim() }

                        // --- Basic Validation: Check column count ---
                        if (columns.size < 3) { // Adjust if optional Lat/Long columns are handled differently
                            failedCount++
                            Log.w(TAG, "Skipping line $lineCount due to insufficient columns (${columns.size}): '$currentLine'")
                            continue // Skip to next loop iteration
                        }

                        // --- Extract Required Data ---
                        var waypointName = columns[0]
                        val potentialLatStr = columns[1]
                        val potentialLonStr = columns[2]

                        // --- Validation: Check for essential empty values ---
                        // If any of these are empty, it indicates a problem with the source file line.
                        if (waypointName.isBlank() || potentialLatStr.isBlank() || potentialLonStr.isBlank()){
                            failedCount++
                            Log.w(TAG, "Skipping line $lineCount due to missing data: '$currentLine'")
                            continue // Skip to next loop iteration
                        }

                        try {
                            // A header row or a non-numeric coordinate throws here and is counted
                            // as failed below.
                            potentialLatStr.toDouble()
                            potentialLonStr.toDouble()
                            // --- Prepare ContentValues (Using populated variables) ---
                            val values = ContentValues().apply {
                                put("wpName", waypointName)
                                // Latitude and longitude are stored as the trimmed text from the
                                // file once it has parsed as a number.
                                put("wpLatDD", potentialLatStr)
                                put("wpLongDD", potentialLonStr)
                                // The DDM and DMS forms are stored as empty strings, not null, for
                                // imported rows.
                                put("wpLatDDM", "")
                                put("wpLatDMS", "")
                                put("wpLongDDM", "")
                                put("wpLongDMS", "")
                            }

                            // --- Insert Data ---
                            val newRowId = database.insert("waypoint", null, values)

                            // insert returns -1 when the row is rejected. A rejected row is only
                            // counted and does not abort the transaction.
                            if (newRowId != -1L) {
                                importedCount++
                            } else {
                                failedCount++
                                Log.w(TAG, "Failed to insert row for: $currentLine")
                            }

                        } catch (e: NumberFormatException) {
                            failedCount++
                            Log.e(TAG, "Error parsing Lat/Long on line $lineCount: '$currentLine'. Invalid number format.", e)
                        } catch (e: Exception) {
                            // Catch other potential errors during processing of this line
                            failedCount++
                            Log.e(TAG, "Error processing CSV line $lineCount: '$currentLine'", e)
                        }
                    } // --- End of while loop ---
                }
            }

            // Reached only when the whole file has been read. Any exception that escapes the loop
            // skips this, so endTransaction rolls back every row inserted so far, including those
            // already counted.
            database.setTransactionSuccessful() // Mark transaction as successful if loop completes
            Log.i(TAG, "CSV Import complete. Imported: $importedCount, Failed: $failedCount")

        } catch (e: IOException) {
            // Reading errors abort the import; the transaction is rolled back below
            importedCount = 0
        } catch (e: Exception) {
            // Other errors abort the import; the transaction is rolled back below
            importedCount = 0
        } finally {
            // Commits only if setTransactionSuccessful was called. Otherwise every insert from
            // this import is discarded.
            database.endTransaction() // ALWAYS end the transaction (commits if successful, rolls back otherwise)

            // --- User Feedback & UI Update ---
            val summaryMsg = "Import finished. Added: $importedCount. Failed/Skipped: $failedCount."
            Toast.makeText(this, summaryMsg, Toast.LENGTH_LONG).show()

            // The list is rebuilt only if at least one row was inserted. It is cleared first
            // because showDataList appends.
            if (importedCount > 0) {
                itemArraylist.clear()
                showDataList()
            }
        } // --- End of finally block ---
    } // --- End of importWaypointsFromUri ---


    // --- Lifecycle Methods ---
    override fun onResume() {
        super.onResume()
        // Refresh data when returning to this activity
        itemArraylist.clear()
        // showDataList appends to the list, so it must be cleared first. onResume also runs right
        // after onCreate, so the first load happens twice, with a clear in between.
        showDataList()
    }


    override fun onDestroy() {
        db?.close()
        super.onDestroy()
    }

    // --- Button Click Handlers ---
    fun addData(view: View){
        val i = Intent(this, WaypointsEntity::class.java)
        i.putExtra("msg","add")
        // This activity stays open, so onResume reloads the list when the editor returns.
        startActivity(i)
    } // End of addData

    private fun showDataList() {
        try {
            val db = db!!
            val c = db.rawQuery("SELECT * FROM waypoint", null)
            // With no rows, no adapter is created and the one already on the list is left in
            // place.
            if(c.count > 0) {
                while (c.moveToNext()) {
                    // These indices depend on the table's column order under SELECT *: id, name,
                    // LatDDM, LatDMS, LatDD, LongDDM, LongDMS, LongDD. This differs from the order
                    // of the put calls in the import, which are matched by name.
                    var waypointId = c.getInt(0)
                    var waypointName = c.getString(1).toString()
                    var waypointLatDDM = c.getString(2).toString()
                    var waypointLatDMS = c.getString(3).toString()
                    var waypointLatDD = c.getString(4).toString()
                    var waypointLongDDM = c.getString(5).toString()
                    var waypointLongDMS = c.getString(6).toString()
                    var waypointLongDD = c.getString(7).toString()
                    val itemDS = WaypointsDataset(
                        waypointId,
                        waypointName,
                        waypointLatDDM,
                        waypointLatDMS,
                        waypointLatDD,
                        waypointLongDDM,
                        waypointLongDMS,
                        waypointLongDD
                    )

                    itemArraylist.add(itemDS)

                }
                val adapter = WaypointsItemAdapter(itemArraylist)
                binding.ItemWaypointList.adapter = adapter
                adapter.setOnItemClickListener(object : WaypointsItemAdapter.OnItemClickListener {

                    override fun onItemClick(position: Int) {
                        val itemWaypointPos = itemArraylist[position]
                        var intentWaypointId = itemWaypointPos.waypointId
                        val i = Intent(context, WaypointsEntity::class.java)
                        i.putExtra("msg", "edit")
                        i.putExtra("waypointId", intentWaypointId)
                        startActivity(i)
                        // This activity closes after opening the editor. Coming back creates a
                        // fresh instance, which reloads the list.
                        finish()
                    }
                })
            }
            c.close()
        }catch (ex: Exception){
            // Any failure while loading, including a missing database, is shown as a short toast
            // with the exception message.
            Toast.makeText(this, ex.message.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    fun RefreshData(view: View){
        itemArraylist.clear()
        showDataList()
    }

} // --- End of class WaypointsActivity ---

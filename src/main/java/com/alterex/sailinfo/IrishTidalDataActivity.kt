/*
 * Lets the user tick any of four sea areas, read the filename typed beside each ticked box, and
 * fetch those files over FTP into the app cache before handing each one on to be saved to
 * Downloads. onCreate only wires the buttons, and the Download button passes the collected names
 * to downloadFiles. downloadFiles runs one FTP session on the IO dispatcher and downloads the
 * files one after another. Every view change from that background work goes through
 * withContext(Dispatchers.Main), either via logToScreen or via the downloadFiles* helpers.
 */
package com.alterex.sailinfo

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

class IrishTidalDataActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_irish_tidal_data)

        supportActionBar?.title = "Irish Tidal Data"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // UI Initialization
        val btnToggleAll = findViewById<Button>(R.id.btnToggleAll)
        val cbNorth = findViewById<CheckBox>(R.id.cbNorthShelf)
        val cbWest = findViewById<CheckBox>(R.id.cbWestShelf)
        val cbIrish = findViewById<CheckBox>(R.id.cbIrishSea)
        val cbCeltic = findViewById<CheckBox>(R.id.cbCelticSea)
        // The order here is the order of the checks in the Download handler, so the files are
        // downloaded North, West, Irish, Celtic.
        val checkBoxes = listOf(cbNorth, cbWest, cbIrish, cbCeltic)

        val btnDownload = findViewById<Button>(R.id.btnDownload)
        val btnClearLog = findViewById<Button>(R.id.btnClearLog)
        val tvLog = findViewById<TextView>(R.id.tvLog)

        // Logic: Toggle All
        btnToggleAll.setOnClickListener {
            // Toggle All works as a whole-group switch: with 3 of 4 boxes ticked, allChecked is
            // false and all four become ticked; only when all 4 are ticked does a press clear
            // them.
            val allChecked = checkBoxes.all { it.isChecked }
            val newState = !allChecked
            checkBoxes.forEach { it.isChecked = newState }
        }

        // Logic: Clear Log
        btnClearLog.setOnClickListener {
            // This replaces the whole log text rather than appending to it.
            tvLog.text = "Log Cleared.\n"
            Toast.makeText(this, "Log Cleared", Toast.LENGTH_SHORT).show()
        }

        // Logic: Download
        btnDownload.setOnClickListener {
            val selectedFiles = mutableListOf<String>()

            // The field text is taken as typed, with no trimming; a ticked box with an empty field
            // still adds an entry to the list.
            if (cbNorth.isChecked) selectedFiles.add(findViewById<EditText>(R.id.etNorthShelf).text.toString())
            if (cbWest.isChecked) selectedFiles.add(findViewById<EditText>(R.id.etWestShelf).text.toString())
            if (cbIrish.isChecked) selectedFiles.add(findViewById<EditText>(R.id.etIrishSea).text.toString())
            if (cbCeltic.isChecked) selectedFiles.add(findViewById<EditText>(R.id.etCelticSea).text.toString())

            // With nothing ticked, no FTP session is started and only a toast is shown.
            if (selectedFiles.isNotEmpty()) {
                downloadFiles(selectedFiles)
            } else {
                Toast.makeText(this, "No areas selected", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun downloadFiles(filenames: List<String>) {
        // Initialize UI elements
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val tvStatus = findViewById<TextView>(R.id.tvStatus)
        val tvLog = findViewById<TextView>(R.id.tvLog)
        val svLog = findViewById<ScrollView>(R.id.svLog)

        // Reset UI for new download session
        progressBar.visibility = View.VISIBLE
        // The bar counts finished files, not bytes: with 3 names, max is 3 and progress moves 1,
        // 2, 3 as each file finishes.
        progressBar.max = filenames.size
        progressBar.progress = 0
        tvLog.text = "Starting download sequence...\n"

        // lifecycleScope ties the session to this activity, and Dispatchers.IO keeps the blocking
        // FTP calls off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val ftpClient = FTPClient()
            var successCount = 0

            try {
                logToScreen("Connecting to ftp.marine.ie...", tvLog, svLog)

                ftpClient.connect("ftp.marine.ie")
                ftpClient.login("YOUR_FTP_USER", "YOUR_FTP_PASSWORD")
                // Passive mode makes the client open the data connections. Binary type stops the
                // transfer from converting line endings inside the files.
                ftpClient.enterLocalPassiveMode()
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                logToScreen("Connected. Changing directory...", tvLog, svLog)

                // The path is relative to the login directory. If the change fails, no file is
                // tried and downloadFilesComplete is never called; only the finally block runs.
                if (ftpClient.changeWorkingDirectory("OSS/modelling/GRIB_Files")) {
                    for ((index, filename) in filenames.withIndex()) {
                        // current is one-based for display, so the third file reports 3 of N.
                        val current = index + 1
                        // Update Status (Main thread)
                        withContext(Dispatchers.Main) {
                            downloadFilesStatusUpdate(tvStatus, current, filenames, filename)
                        }

                        logToScreen("Downloading $filename...", tvLog, svLog)

                        // Create a temporary file in the app's cache directory
                        try {
                            // The cached copy keeps the remote name, and FileOutputStream
                            // truncates any copy left by an earlier run.
                            val tempFile = File(cacheDir, filename)
                            val fos = FileOutputStream(tempFile)

                            // use closes the stream before copying, also when the transfer throws,
                            // so that every received byte is flushed to the cache file.
                            val result = fos.use { ftpClient.retrieveFile(filename, it) }

                            // retrieveFile returns false when the server refuses the transfer,
                            // rather than throwing.
                            if (result) {
                                saveToDownloads(tempFile, filename, tvLog, svLog)
                                // The count rises only after saveToDownloads returns; if saving
                                // throws, the catch below logs the error and the count stays the
                                // same.
                                successCount++
                                logToScreen("Success: $filename saved to Downloads.", tvLog, svLog)
                            } else {
                                logToScreen("Failed to retrieve: $filename", tvLog, svLog)
                            }
                        } catch (e: Exception) {
                            // This per-file catch keeps the loop going, so one bad file does not
                            // end the session.
                            logToScreen("Error downloading $filename: ${e.message}", tvLog, svLog)
                        }

                        // Update Progress Bar (Main thread)
                        withContext(Dispatchers.Main) {
                            // Progress advances after every file, whether it succeeded or failed.
                            downloadFilesProgressUpdate(progressBar, current)
                        }
                    }
                    logToScreen("Completed. $successCount/${filenames.size} files downloaded.", tvLog, svLog)

                    // End UI State
                    withContext(Dispatchers.Main) {
                        downloadFilesComplete(tvStatus, this@IrishTidalDataActivity, successCount)
                    }
                } else {
                    logToScreen("Failed to change directory on server.", tvLog, svLog)
                }

                // Logout is reached only when nothing above threw. An exception skips straight to
                // the outer catch and drops any files not yet tried.
                ftpClient.logout()

            } catch (e: Exception) {
                logToScreen("Critical Error: ${e.message}", tvLog, svLog)
                e.printStackTrace()
            } finally {
                // The finally block runs after success and after errors alike, so the socket is
                // closed and the bar is hidden either way.
                if (ftpClient.isConnected) {
                    try {
                        ftpClient.disconnect()
                    } catch (e: Exception) {
                        // Ignore disconnect errors
                    }
                }

                // Stop progress bar
                withContext(Dispatchers.Main) {
                    downloadFilesHideProgress(progressBar)
                }
            }
        }
    }

    // Helper to log to screen from background thread
    internal suspend fun logToScreen(message: String, tvLog: TextView, svLog: ScrollView) {
        // The views may only be touched on the main thread, so each log line from the IO coroutine
        // hops to Main.
        withContext(Dispatchers.Main) {
            appendToLog(tvLog, message, svLog)
        }
    }

    // Helper to save file from cache to Downloads
    private suspend fun saveToDownloads(tempFile: File, originalFilename: String, tvLog: TextView, svLog: ScrollView) {
        // This calls the overload that takes the name first; Kotlin picks it by the argument
        // types, not by recursion into this function.
        withContext(Dispatchers.IO) {
            saveToDownloads(originalFilename, this@IrishTidalDataActivity, tvLog, svLog, tempFile)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The action bar's Up arrow is handled like the Back button.
        onBackPressed()
        return true
    }
}

package com.alterex.sailinfo

import android.content.ContentValues
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.volley.toolbox.Volley
import com.alterex.sailinfo.databinding.ActivityWeatherdataBinding
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WeatherDataActivity : AppCompatActivity() {

    // --- UI Elements ---
    private lateinit var binding: ActivityWeatherdataBinding
    private lateinit var downloadProgressBar: ProgressBar
    private lateinit var progressTextView: TextView

    // total tasks = total files to download + 1 for combining/saving step
    private var totalDownloadTasks: Int = 0

    // Lists the files of an order, downloads or reuses each part, combines them into a
    // single GRIB file in Downloads/Grib and keeps the progress UI updated.
    private suspend fun downloadAndProcessOrder(orderId: String, apiKey: String) {
        val baseApiUrl = "https://data.hub.api.metoffice.gov.uk/atmospheric-models/1.0.0"
        val orderDetailUrl = "$baseApiUrl/orders/$orderId/latest"

        val requestQueue = Volley.newRequestQueue(this@WeatherDataActivity)

        withContext(Dispatchers.Main) {
            downloadProgressBar.visibility = View.VISIBLE
            progressTextView.visibility = View.VISIBLE
            downloadProgressBar.progress = 0
            progressTextView.text = "Fetching file list for order $orderId..."
            binding.btnDownloadUKMOData.isEnabled = false
        }
        logToScreen("Fetching file list for order $orderId...", Log.INFO)

        // An empty list stands for both "order has no files" and "listing failed"; the two cases
        // cannot be told apart here.
        val fileIds = fetchFileIdsForOrder(orderDetailUrl, apiKey, requestQueue)

        if (fileIds.isEmpty()) {
            withContext(Dispatchers.Main) {
                progressTextView.text = "No files found for $orderId or error fetching list."
                binding.btnDownloadUKMOData.isEnabled = true
            }
            logToScreen("No files for $orderId or error fetching list.", Log.WARN)
            return
        }

        // One extra step covers combining, so 4 files give a progress maximum of 5.
        totalDownloadTasks = fileIds.size + 1
        withContext(Dispatchers.Main) {
            downloadProgressBar.max = totalDownloadTasks
        }
        updateDownloadProgressUI(0, "Found ${fileIds.size} files. Checking existing downloads...")

        var overallDownloadSuccess = true
        // The folder name depends only on the order id, so a repeated call for the same order
        // reuses the parts already here.
        val tempCacheDir = File(cacheDir, "metoffice_files_$orderId")
        val successfullyDownloadedTempFiles = mutableListOf<File>()

        if (!tempCacheDir.exists()) {
            tempCacheDir.mkdirs()
        } else {
            logToScreen("Resume: Found existing temp directory for Order ID: $orderId", Log.INFO)
        }

        var filesSuccessfullyProcessed = 0

        for ((index, fileId) in fileIds.withIndex()) {
            val currentFileNumberForDisplay = index + 1
            // Any character outside letters, digits, dot, underscore and hyphen becomes "_", so
            // the id "a b/c" is stored as "a_b_c.grib_part". The same id always maps to the same
            // name, which is what lets a later run find its part.
            val safeFileName = fileId.replace(Regex("[^a-zA-Z0-9._-]"), "_") + ".grib_part"
            val tempFile = File(tempCacheDir, safeFileName)

            // Resume rule: a non-empty part left by an earlier run is reused without downloading
            // it again. A zero-length part is downloaded again, and FileOutputStream truncates it.
            if (tempFile.exists() && tempFile.length() > 0) {
                logToScreen("Skipping download (already exists): ${tempFile.name}", Log.INFO)
                successfullyDownloadedTempFiles.add(tempFile)
                filesSuccessfullyProcessed++
                updateDownloadProgressUI(filesSuccessfullyProcessed, "Verified $currentFileNumberForDisplay/${fileIds.size}: ${fileId.take(25)}...")
                continue
            }

            updateDownloadProgressUI(filesSuccessfullyProcessed, "Downloading $currentFileNumberForDisplay/${fileIds.size}: ${fileId.take(25)}...")

            // Form encoding turns "/" into "%2F" and a space into "+", so "a b/c" becomes
            // "a+b%2Fc" and the id stays one path segment.
            val encodedFileId = try {
                URLEncoder.encode(fileId, "UTF-8")
            } catch (e: Exception) {
                logToScreen("Failed to URL encode fileId: $fileId. Aborting.", Log.ERROR)
                overallDownloadSuccess = false
                // Any failure stops the loop, and later files are not attempted.
                // overallDownloadSuccess becomes false, so nothing is combined and the parts
                // already saved stay for resume.
                break
            }

            try {
                val specificFileUrl = "$baseApiUrl/orders/$orderId/latest/$encodedFileId/data"
                logToScreen("URL ($currentFileNumberForDisplay/${fileIds.size}): $specificFileUrl", Log.DEBUG)

                // Requests are spaced 500 ms apart. Only index 0 skips the wait, so the first real
                // download after skipped parts still waits.
                if (index > 0) delay(500)

                val downloadedBytes = downloadBinaryFile(specificFileUrl, apiKey, requestQueue)

                // A null result means the download failed and ends the whole loop.
                if (downloadedBytes != null) {
                    try {
                        FileOutputStream(tempFile).use { fos -> fos.write(downloadedBytes) }
                        successfullyDownloadedTempFiles.add(tempFile)
                        filesSuccessfullyProcessed++
                        logToScreen("Saved: ${tempFile.name}", Log.INFO)
                    } catch (e: IOException) {
                        logToScreen("Error writing temp file $fileId: ${e.message}", Log.ERROR)
                        overallDownloadSuccess = false
                        break
                    }
                } else {
                    logToScreen("Failed to download data for $fileId (null response)", Log.WARN)
                    overallDownloadSuccess = false
                    break
                }
            } catch (e: Exception) {
                logToScreen("Unexpected error for $fileId: ${e.message}", Log.ERROR)
                overallDownloadSuccess = false
                break
            }
        }

        // This block only logs sizes. It does not change which parts are combined or how.
        if (successfullyDownloadedTempFiles.isNotEmpty()) {
            // Log file size distribution information
            if (successfullyDownloadedTempFiles.size > 1) {
                val sizeMap = successfullyDownloadedTempFiles.groupBy { it.length() }

                logToScreen("File size distribution:", Log.INFO)
                var mostCommonSize = -1L
                var maxCount = 0
                var allSameSize = true
                val firstSize = successfullyDownloadedTempFiles.firstOrNull()?.length() ?: -1L

                sizeMap.forEach { (size, files) ->
                    val sizeKB = String.format("%.2f KB", size.toDouble() / 1024)
                    logToScreen("- Size: $sizeKB (${size} bytes) - Count: ${files.size}", Log.INFO)

                    if (files.size > maxCount) {
                        mostCommonSize = size
                        maxCount = files.size
                    }

                    if (size != firstSize && successfullyDownloadedTempFiles.size > 1) {
                        allSameSize = false
                    }
                }

                if (allSameSize && successfullyDownloadedTempFiles.isNotEmpty()) {
                    val sizeKB = String.format("%.2f KB", firstSize.toDouble() / 1024)
                    logToScreen("All ${successfullyDownloadedTempFiles.size} downloaded files are the same size: $sizeKB.", Log.INFO)
                } else if (successfullyDownloadedTempFiles.size > 1) {
                    val mostCommonSizeKB = String.format("%.2f KB", mostCommonSize.toDouble() / 1024)
                    logToScreen("Most common file size: $mostCommonSizeKB (Count: $maxCount). Some files differ in size.", Log.INFO)
                } else if (successfullyDownloadedTempFiles.size == 1) {
                    val singleFileSize = successfullyDownloadedTempFiles.first().length()
                    val sizeKB = String.format("%.2f KB", singleFileSize.toDouble() / 1024)
                    logToScreen("Single file downloaded with size: $sizeKB.", Log.INFO)
                }
            } else if (successfullyDownloadedTempFiles.size == 1){
                val singleFileSize = successfullyDownloadedTempFiles.first().length()
                val sizeKB = String.format("%.2f KB", singleFileSize.toDouble() / 1024)
                logToScreen("Single data file downloaded. Size: $sizeKB (${singleFileSize} bytes)", Log.INFO)
            }
            // --- End file size logging ---
        } else if (overallDownloadSuccess && fileIds.isEmpty()) {
            logToScreen("No data files found in order $orderId to download.", Log.INFO)
            updateDownloadProgressUI(totalDownloadTasks, "No data files in order.") // Mark as complete if no files.
        }

        if (overallDownloadSuccess && successfullyDownloadedTempFiles.isNotEmpty()) {
            updateDownloadProgressUI(filesSuccessfullyProcessed, "Combining ${successfullyDownloadedTempFiles.size} downloaded files...")
            // The timestamp is to the second, so saving the same order twice gives two distinct
            // files.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val finalFileName = "${orderId}_${timestamp}_combined.grib"
            logToScreen("Attempting to combine and save to Public Downloads: $finalFileName", Log.INFO)

            var publicFileUri: Uri? = null
            val resolver = applicationContext.contentResolver
            var outputStreamUriForCleanup: Uri? = null // To keep track of the URI for cleanup on error

            try {
                val newMediaStoreUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, finalFileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/x-grib")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Grib")
                        // Other apps cannot see the entry while IS_PENDING is 1. It is cleared
                        // only after every part has been written.
                        put(MediaStore.MediaColumns.IS_PENDING, 1) // Mark as pending while writing
                    }
                    val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    val uri = resolver.insert(collection, contentValues)
                        ?: throw IOException("MediaStore failed to create entry for $finalFileName.")
                    // The URI is kept outside the try so the catch block can delete a half-written
                    // pending entry.
                    outputStreamUriForCleanup = uri // Store for potential cleanup
                    uri
                } else {
                    // Legacy
                    if (ContextCompat.checkSelfPermission(this@WeatherDataActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        logToScreen("WRITE_EXTERNAL_STORAGE permission needed for pre-Q. Please grant.", Log.ERROR)
                        throw SecurityException("WRITE_EXTERNAL_STORAGE permission not granted for pre-Q public save.")
                    }
                    val publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val gribSubDir = File(publicDownloadsDir, "Grib")
                    if (!gribSubDir.exists()) {
                        // The exists() check after a failed mkdirs() lets the step succeed when
                        // the folder appears between the two calls.
                        if (!gribSubDir.mkdirs() && !gribSubDir.exists()) {
                            throw IOException("Failed to create public Downloads/Grib dir: ${gribSubDir.absolutePath}")
                        }
                    }
                    val legacyFile = File(gribSubDir, finalFileName)
                    Uri.fromFile(legacyFile)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolver.openOutputStream(newMediaStoreUri)?.use { finalOutputStream ->
                        if (successfullyDownloadedTempFiles.isNotEmpty() && successfullyDownloadedTempFiles.size > 1) {
                            // Parts are joined in ascending size order, not in the order the list
                            // returned them. sortBy is stable, so parts of equal size keep their
                            // list order.
                            successfullyDownloadedTempFiles.sortBy { tempFile -> tempFile.length() }
                        }
                        successfullyDownloadedTempFiles.forEach { tempFile ->
                            FileInputStream(tempFile).use { fis -> fis.copyTo(finalOutputStream) }
                        }
                        finalOutputStream.flush()
                    } ?: throw IOException("MediaStore failed to open output stream for ${newMediaStoreUri}.")
                } else { // Legacy
                    // A URI built by Uri.fromFile carries the absolute path, so the file is
                    // rebuilt from it here.
                    val legacyFile = File(newMediaStoreUri.path ?: throw IOException("Invalid file path from URI for pre-Q"))
                    FileOutputStream(legacyFile).use { finalOutputStream ->
                        if (successfullyDownloadedTempFiles.isNotEmpty() && successfullyDownloadedTempFiles.size > 1) {
                            successfullyDownloadedTempFiles.sortBy { tempFile -> tempFile.length() }
                        }
                        successfullyDownloadedTempFiles.forEach { tempFile ->
                            FileInputStream(tempFile).use { fis -> fis.copyTo(finalOutputStream) }
                        }
                        finalOutputStream.flush()
                    }
                    // Scanning makes the file written straight to disk show up in the media index
                    // on pre-Q devices.
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(legacyFile.absolutePath), arrayOf("application/x-grib"), null)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val updateValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                    // Setting IS_PENDING to 0 publishes the finished file. Until then it stays
                    // hidden.
                    resolver.update(newMediaStoreUri, updateValues, null, null)
                }

                publicFileUri = newMediaStoreUri
                filesSuccessfullyProcessed++
                logToScreen("Successfully combined and saved to Public Downloads: $publicFileUri", Log.INFO)
                updateDownloadProgressUI(filesSuccessfullyProcessed, "Complete! Saved to Downloads: $finalFileName")

                // *** Successful combine means we can delete the temporary parts ***
                logToScreen("Cleanup: Deleting temp files after success.", Log.DEBUG)
                // Parts are removed only after the combined file is fully written. On failure they
                // are kept so the next run resumes.
                successfullyDownloadedTempFiles.forEach { part -> if(part.exists()) part.delete() }
                if (tempCacheDir.exists()) tempCacheDir.deleteRecursively()
                // *** End Cleanup ***

            } catch (e: Exception) {
                logToScreen("Error combining/saving to Public Downloads: ${e.message}", Log.ERROR)
                e.printStackTrace()
                overallDownloadSuccess = false
                updateDownloadProgressUI(filesSuccessfullyProcessed, "Error saving final file. Check logs.")
                // If MediaStore entry was created but pending, try to delete it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && outputStreamUriForCleanup != null) {
                    try {
                        resolver.delete(outputStreamUriForCleanup, null, null)
                        logToScreen("Attempted to clean up incomplete MediaStore entry: $outputStreamUriForCleanup", Log.DEBUG)
                    } catch (deleteEx: Exception) {
                        logToScreen("Error cleaning up incomplete MediaStore entry: ${deleteEx.message}", Log.WARN)
                    }
                }
                // Do NOT delete temp files if combining failed, so they can be used for resume
                logToScreen("Partial downloads retained for resume.", Log.WARN)
            }
        }

        withContext(Dispatchers.Main) {
            binding.btnDownloadUKMOData.isEnabled = true
            if (!overallDownloadSuccess) {
                // If the run failed, a message still saying "Complete!" or "Combining" without
                // "Error" is replaced by a resume hint. Error messages already shown are left as
                // they are.
                if (progressTextView.text.contains("Complete!", ignoreCase = true) ||
                    (progressTextView.text.contains("Combining", ignoreCase = true) && !progressTextView.text.contains("Error", ignoreCase = true))) {
                    progressTextView.text = "Process incomplete. Click Download to Resume."
                }
            }
        }
        // The per-order folder goes away only after a fully successful run, so a failed run can
        // still resume.
        if (overallDownloadSuccess && tempCacheDir.exists()) { // Ensure deletion if everything was perfect
            tempCacheDir.deleteRecursively()
        }
    } // end downloadAndProcessOrder
} // end class

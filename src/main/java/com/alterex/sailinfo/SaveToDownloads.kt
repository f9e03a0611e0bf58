/*
 * Copies a temporary downloaded file into the shared Downloads/Grib folder through MediaStore,
 * adding today's date to its name. Errors are written to the on-screen log instead of being thrown
 * to the caller.
 */
package com.alterex.sailinfo

import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper function to move file from temp cache to Downloads/Grib
 */
suspend fun saveToDownloads(originalFilename: String, activity: IrishTidalDataActivity, tvLog: TextView, svLog: ScrollView, tempFile: File) : Any? {
    return try {
        val dateString = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

        // Split the filename into Base + Extension
        val extension = originalFilename.substringAfterLast(".", "")
        val nameWithoutExt = originalFilename.substringBeforeLast(".")
        // For example, "tide.grb" becomes "tide_<date>.grb"; a name with no dot gets an empty
        // extension, so the result ends in a dot.
        val finalGribFilename = "${nameWithoutExt}_${dateString}.${extension}"
        val resolver = activity.applicationContext.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, finalGribFilename)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Grib")
        }

        // MediaStore.Downloads and RELATIVE_PATH need Android 10 (API 29) or later.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        // A null URI means the provider refused the entry, so the failure is logged and the copy
        // is skipped.
        if (uri == null) {
            activity.logToScreen("Error: Failed to create MediaStore entry for $originalFilename", tvLog, svLog)
            return Unit
        }

        // If no output stream opens, nothing is copied and nothing is logged.
        resolver.openOutputStream(uri)?.use { outputStream ->
            // Copy data from tempFile to the URI
            FileInputStream(tempFile).use { inputStream ->
                inputStream.copyTo(outputStream)
            }
        }
    } catch (e: Exception) {
        activity.logToScreen("Error saving to Downloads: ${e.message}", tvLog, svLog)
        Unit
    }
}

/*
 * Downloads the files of a Met Office order in the activity's lifecycle scope and shows percent
 * progress. It then sorts the files by their API file name into swell, wind and temperature NetCDF
 * lists and opens one display activity for them. The order's total size is fetched first so the
 * progress callback can turn byte counts into a percentage. Files of any other kind are deleted
 * from disk. Met Office errors and any other exception end the run with a toast.
 */
package com.alterex.sailinfo

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alterex.sailinfo.databinding.ActivityWeatherdataBinding
import java.io.File
import kotlinx.coroutines.launch

class WeatherDataActivity : AppCompatActivity() {

    /**
     * The work runs in lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    private fun onDownloadClick(activity: WeatherDataActivity, view: View) {
        activity.lifecycleScope.launch {
            val swellDataFiles = mutableListOf<File>()
            val windDataFiles = mutableListOf<File>()
            val tempDataFiles = mutableListOf<File>()

            try {
                val totalDownloadSizeBytes = MetOfficeApiHelper.getOrderSizeBytes(activity, currentApiKey, currentOrderId)
                // A null, zero or negative size is only logged. The download still goes ahead, and
                // the progress bar is left unchanged while it runs.
                if (totalDownloadSizeBytes == null || totalDownloadSizeBytes <= 0) {
                    activity.logToScreen("Failed to get valid download size or size is zero for order $currentOrderId. Cannot calculate progress.", Log.ERROR)
                }

                val files: List<DownloadedFile> = MetOfficeApiHelper.downloadMetOfficeFiles(
                    context = activity,
                    apiKey = currentApiKey,
                    orderId = currentOrderId,
                    onProgress = { bytesDownloaded ->
                        // Without a valid size there is no progress to show.
                        if (totalDownloadSizeBytes != null && totalDownloadSizeBytes > 0) {
                            // For example, 2,500,000 of 10,000,000 bytes gives 25.0, shown as 25
                            // and "25%". toInt truncates, so 99.9 shows as 99.
                            val progress = (bytesDownloaded.toDouble() / totalDownloadSizeBytes.toDouble()) * 100
                            binding.progressBar.progress = progress.toInt()
                            binding.tvProgressText.text = "${progress.toInt()}%"
                        }
                    }
                )

                // Once the download call returns, the bar and its text go back to 0.
                binding.progressBar.progress = 0
                binding.tvProgressText.text = "0%" // Reset text

                files.forEach { (fileNameFromApi, downloadedFile) ->

                    activity.logToScreen("  DownloadedFile content: ${downloadedFile.absolutePath}")

                swellDataFiles.clear()
                windDataFiles.clear()
                tempDataFiles.clear()

                // Classification uses the name the API gave, not the local file name. A name must
                // both start with the prefix and end in .nc, and the first matching branch wins,
                // so "swell_wind.nc" counts as swell.
                files.forEach { (fileNameFromApi, downloadedFile) ->
                    activity.logToScreen("Processing file: $fileNameFromApi (Downloaded to: ${downloadedFile.absolutePath})")
                    when {
                        fileNameFromApi.startsWith("swell") && fileNameFromApi.endsWith(".nc") -> {
                            swellDataFiles.add(downloadedFile)
                        }
                        fileNameFromApi.startsWith("wind") && fileNameFromApi.endsWith(".nc") -> {
                            windDataFiles.add(downloadedFile)
                        }
                        fileNameFromApi.startsWith("temperature") && fileNameFromApi.endsWith(".nc") -> {
                            tempDataFiles.add(downloadedFile)
                        }
                        else -> {
                            activity.logToScreen("  Skipping file (unknown type or extension mismatch): $fileNameFromApi")
                            // Delete files that are not part of our 3 categories
                            downloadedFile.delete()
                            activity.logToScreen("  Deleted: ${downloadedFile.name}")
                        }
                        }
                    }
                    activity.logToScreen("  Deleted: ${downloadedFile.name}")
                }

                activity.logToScreen("Finished processing downloaded files. Swell: ${swellDataFiles.size}, Wind: ${windDataFiles.size}, Temp: ${tempDataFiles.size}", Log.INFO)

                // Only one activity is started, chosen in the order swell, then temperature, then
                // wind. An order with 2 swell and 3 wind files opens the line chart with the 2
                // swell files, and the wind files are not passed on.
                if (swellDataFiles.isNotEmpty()) {
                    activity.startActivity(Intent(activity, DisplayLineChartActivity::class.java).apply {
                        // The list is copied into an ArrayList so it can go into the intent as a
                        // Serializable extra; all three launches use the same "EXTRA_FILES" key.
                        putExtra("EXTRA_FILES", ArrayList(swellDataFiles))
                    })
                } else if (tempDataFiles.isNotEmpty()) {
                    activity.startActivity(Intent(activity, TempWrapActivity::class.java).apply {
                        putExtra("EXTRA_FILES", ArrayList(tempDataFiles))
                    })
                } else if (windDataFiles.isNotEmpty()) {
                    activity.logToScreen("Launching DisplayWindHeatMapActivity with ${windDataFiles.size} wind files.", Log.INFO)
                    activity.startActivity(Intent(activity, DisplayWindHeatMapActivity::class.java).apply {
                        putExtra("EXTRA_FILES", ArrayList(windDataFiles))
                    })
                } else {
                    activity.logToScreen("No relevant wind files found to display.", Log.WARN)
                    Toast.makeText(activity, "No displayable wind data found in the downloaded files.", Toast.LENGTH_SHORT).show()
                }

            } catch (e: MetOfficeException) {
                // Met Office failures are caught ahead of the general handler, so their toast
                // names the order id.
                Toast.makeText(activity, "Download error for ID '$currentOrderId': ${e.message}", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(activity, "An unexpected error occurred: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}

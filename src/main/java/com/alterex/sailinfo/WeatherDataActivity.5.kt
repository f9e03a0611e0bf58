package com.alterex.sailinfo

import android.content.Intent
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

    private lateinit var binding: ActivityWeatherdataBinding
    private var isApiKeyShown = false
    /**
     * A null value means no key is selected. The delete, fetch and download actions all refuse to
     * run in that state.
     */
    private var selectedApiKeyEntry: ApiKeyManager.ApiKeyEntry? = null
    private var loadedApiKeys = mutableListOf<ApiKeyManager.ApiKeyEntry>()
    private var selectedMetOfficeOrderId: String? = null

    private lateinit var downloadProgressBar: ProgressBar
    private lateinit var progressTextView: TextView


    // Saves edits to the selected key (if any) before toggling the key field's visibility.
    private fun onToggleApiKeyVisibilityClick(activity: WeatherDataActivity, view: View) {
        if (activity.selectedApiKeyEntry != null) {
            val currentKeyText = activity.binding.etApiKey.text.toString().trim()
            val currentUsernameText = activity.binding.etUsername.text.toString().trim()
            // The key and username are written back only when the trimmed field text differs from
            // the stored entry, so toggling without edits never calls updateApiKey.
            if (currentKeyText != activity.selectedApiKeyEntry!!.key || currentUsernameText != activity.selectedApiKeyEntry!!.username) {
                if (ApiKeyManager.updateApiKey(activity, activity.selectedApiKeyEntry!!.id, currentKeyText, currentUsernameText)) {
                    Toast.makeText(activity, "Key updated successfully.", Toast.LENGTH_SHORT).show()
                    activity.logToScreen("Updated API Key ID: ${activity.selectedApiKeyEntry!!.id}", 4)
                    // Reloading replaces loadedApiKeys, so the spinner position is found again by
                    // id rather than reused. An index of -1 leaves the spinner as it is.
                    activity.loadAndPopulateApiKeys()
                    val index = activity.loadedApiKeys.indexOfFirst { it.id == activity.selectedApiKeyEntry?.id }
                    if (index != -1) activity.binding.spnrApiKeys.setSelection(index)
                } else {
                    Toast.makeText(activity, "Failed to update key.", Toast.LENGTH_SHORT).show()
                    activity.logToScreen("Failed to update API Key ID: ${activity.selectedApiKeyEntry!!.id}", 6)
                }
            }
        }

        // The visibility flag flips whether or not the save above succeeded.
        activity.isApiKeyShown = !activity.isApiKeyShown
        activity.updateApiKeyFieldVisibility()
        activity.logToScreen("API Key visibility toggled to: ${if (activity.isApiKeyShown) "Shown" else "Hidden"}", 3)
    }

    private fun onSaveApiKeyClick(activity: WeatherDataActivity, view: View) {
        val apiKeyToSave = activity.binding.etApiKey.text.toString().trim()
        val usernameToSave = activity.binding.etUsername.text.toString().trim()

        // An empty key is rejected, but an empty username is accepted and saved as is.
        if (apiKeyToSave.isNotEmpty()) {
            val newEntry = ApiKeyManager.addNewApiKey(activity, apiKeyToSave, usernameToSave)
            if (newEntry != null) {
                val message = "API Key saved with ID: ${newEntry.id}"
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                activity.logToScreen(message, 4)
                activity.loadAndPopulateApiKeys()
                // The new entry is selected by id after the reload, and the input fields are
                // cleared only on success, so a failed save keeps the typed text.
                val idx = activity.loadedApiKeys.indexOfFirst { it.id == newEntry.id }
                if (idx != -1) activity.binding.spnrApiKeys.setSelection(idx)
                activity.binding.etApiKey.setText("")
                activity.binding.etUsername.setText("")
            } else {
                val message = "Failed to save API Key. It might be a duplicate or an internal error occurred."
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                activity.logToScreen(message, 5)
            }
        } else {
            val message = "API Key field cannot be empty to save."
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            activity.logToScreen(message, 5)
        }
    }

    private fun onDeleteApiKeyClick(activity: WeatherDataActivity, view: View) {
        if (activity.selectedApiKeyEntry == null) {
            val message = "No API Key selected to delete."
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            activity.logToScreen(message, 5)
            return
        }
        val keyIdToDelete = activity.selectedApiKeyEntry!!.id
        val success = ApiKeyManager.deleteApiKey(activity, keyIdToDelete)
        if (success) {
            val message = "API Key with ID: $keyIdToDelete deleted successfully."
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            activity.logToScreen(message, 4)
            activity.loadAndPopulateApiKeys()
        } else {
            val message = "Failed to delete API Key with ID: $keyIdToDelete."
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.logToScreen(message, 6)
        }
    }

    private fun onFetchOrdersClick(activity: WeatherDataActivity, view: View) {
        // Fetching needs both a selected entry and a non-empty key. A selected entry with a blank
        // key is treated as no key.
        if (activity.selectedApiKeyEntry != null && activity.selectedApiKeyEntry!!.key.isNotEmpty()) {
            activity.logToScreen("Attempting to fetch Met Office orders with API Key ID: ${activity.selectedApiKeyEntry!!.id}", 4)
            activity.fetchMetOfficeOrders(activity.selectedApiKeyEntry!!.key)
        } else {
            val message = "No valid API Key selected to fetch Met Office orders."
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.logToScreen(message, 5)
        }
    }

    private fun onClearCacheClick(activity: WeatherDataActivity, view: View) {
        activity.clearMetOfficeCache()
    }

    /**
     * Validates the key and the order id, then downloads the order in a coroutine, sorts the files
     * by name and opens one viewer.
     */
    private fun onDownloadClick(activity: WeatherDataActivity, view: View) {
        val currentApiKey = activity.selectedApiKeyEntry?.key
        val currentOrderId = activity.selectedMetOfficeOrderId


        // isNullOrEmpty smart-casts both values to non-null String, which the coroutine below
        // depends on.
        if (currentApiKey.isNullOrEmpty()) {
            val message = "API Key is not selected or empty. Cannot download."
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.logToScreen(message, 6)
            return
        }

        if (currentOrderId.isNullOrEmpty()) {
            val message = "Met Office Order ID is not selected. Cannot download."
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.logToScreen(message, 6)
            return
        }

        activity.logToScreen("Download process initiated for Order ID: $currentOrderId with API Key ID: ${activity.selectedApiKeyEntry?.id}", 4)
        Toast.makeText(activity, "Download for $currentOrderId started...", Toast.LENGTH_SHORT).show()

        // lifecycleScope cancels this coroutine when the activity is destroyed, so a download in
        // progress does not outlive the screen.
        activity.lifecycleScope.launch {
            val swellDataFiles = mutableListOf<File>()
            val windDataFiles = mutableListOf<File>()
            val tempDataFiles = mutableListOf<File>()

            try {
                val totalDownloadSizeBytes = MetOfficeApiHelper.getOrderSizeBytes(activity, currentApiKey, currentOrderId)
                // A missing or zero size is only logged here, and the download below still starts.
                if (totalDownloadSizeBytes == null || totalDownloadSizeBytes <= 0) {
                    activity.logToScreen("Failed to get valid download size or size is zero for order $currentOrderId. Cannot calculate progress.", 6)
                }

                val files: List<DownloadedFile> = MetOfficeApiHelper.downloadMetOfficeFiles(
                    context = activity,
                    apiKey = currentApiKey,
                    orderId = currentOrderId,
                    onProgress = { bytesDownloaded ->
                        val progress = (bytesDownloaded.toDouble() / totalDownloadSizeBytes!!.toDouble()) * 100
                        binding.progressBar.progress = progress.toInt()
                        binding.tvProgressText.text = (progress/100).toString()
                    }
                )

                downloadProgressBar.progress = 0
                progressTextView.text = "0%" // Reset text

                files.forEach { (fileNameFromApi, downloadedFile) ->

                    activity.logToScreen("  DownloadedFile content: ${downloadedFile.absolutePath}")

                swellDataFiles.clear()
                windDataFiles.clear()
                tempDataFiles.clear()

                files.forEach { (fileNameFromApi, downloadedFile) ->
                    activity.logToScreen("Processing file: $fileNameFromApi (Downloaded to: ${downloadedFile.absolutePath})")
                    // The first matching branch wins, and a file needs both the prefix and the
                    // ".nc" suffix. For example, "wind_01.nc" goes to the wind list, while
                    // "wind_01.csv" falls through to the else branch.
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
                            // Files that fit none of the three categories are removed from disk
                            // straight away, so only usable NetCDF files stay in the download
                            // directory.
                            activity.logToScreen("  Skipping file (unknown type or extension mismatch): $fileNameFromApi")
                            // Delete files that are not part of our 3 categories
                            downloadedFile.delete()
                            activity.logToScreen("  Deleted: ${downloadedFile.name}")
                        }
                        }
                    }
                    activity.logToScreen("  Deleted: ${downloadedFile.name}")
                }

                activity.logToScreen("Finished processing downloaded files. Swell: ${swellDataFiles.size}, Wind: ${windDataFiles.size}, Temp: ${tempDataFiles.size}", 4)

                // Only one viewer is launched, checked in the order swell, temperature, then wind.
                // If swell files exist, any temperature or wind files from the same order are not
                // shown.
                if (swellDataFiles.isNotEmpty()) {
                    activity.startActivity(Intent(activity, DisplayLineChartActivity::class.java).apply {
                        // The list is copied into an ArrayList because putExtra needs a
                        // Serializable value, and ArrayList of File qualifies.
                        putExtra("EXTRA_FILES", ArrayList(swellDataFiles))
                    })
                } else if (tempDataFiles.isNotEmpty()) {
                    activity.startActivity(Intent(activity, TempWrapActivity::class.java).apply {
                        putExtra("EXTRA_FILES", ArrayList(tempDataFiles))
                    })
                } else if (windDataFiles.isNotEmpty()) {
                    activity.logToScreen("Launching DisplayWindHeatMapActivity with ${windDataFiles.size} wind files.", 4)
                    activity.startActivity(Intent(activity, DisplayWindHeatMapActivity::class.java).apply {
                        putExtra("EXTRA_FILES", ArrayList(windDataFiles))
                    })
                } else {
                    activity.logToScreen("No relevant wind files found to display.", 5)
                    Toast.makeText(activity, "No displayable wind data found in the downloaded files.", Toast.LENGTH_SHORT).show()
                }

            } catch (e: MetOfficeException) {
                // Met Office errors show their own message along with the order id. Any other
                // exception falls through to the generic toast below.
                Toast.makeText(activity, "Download error for ID '$currentOrderId': ${e.message}", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(activity, "An unexpected error occurred: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun clearMetOfficeCache() {

        // Reset progress bar and text
        downloadProgressBar.progress = 0
        progressTextView.text = ""

        val cacheDir = cacheDir
        // If the cache directory is missing, nothing is deleted and no toast is shown.
        if (cacheDir.exists() && cacheDir.isDirectory) {
            // Only subdirectories whose names start with "metoffice_files_" are removed, and other
            // cache contents are left alone. listFiles returns null on an I/O error, which the
            // safe call below handles.
            val cachedDirectories = cacheDir.listFiles { file ->
                file.isDirectory && file.name.startsWith("metoffice_files_")
            }
            var deletedCount = 0
            cachedDirectories?.forEach { dir ->
                if (dir.deleteRecursively()) { // deleteRecursively to remove files within
                    deletedCount++
                }
            }
            // Only successful recursive deletions are counted, so directories that fail to delete
            // are reported as if absent.
            val message = if (deletedCount > 0) {
                "Cleared $deletedCount cached download directories."
            } else {
                "No Met Office temporary cache files found."
            }
            logToScreen(message, 4)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Drives a screen that stores Met Office API keys, lists the orders available to the selected key
 * and downloads one order's files into a single combined GRIB file. Keys come from ApiKeyManager
 * into loadedApiKeys, whose positions match the key spinner, and the chosen entry in
 * selectedApiKeyEntry feeds both the order lookup and the download. The order lookup is a Volley
 * request whose JSON is parsed into sorted ids for a second spinner. The selected id and key then
 * start a coroutine that fetches the file list and downloads each part into a per-order cache
 * folder, reusing non-empty parts from earlier runs. The parts are concatenated into the public
 * Downloads/Grib folder and deleted on success, while a progress bar, a status line and the
 * timestamped on-screen log from logToScreen report each step.
 */
package com.alterex.sailinfo

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alterex.sailinfo.databinding.ActivityWeatherdataBinding
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Activity for weather data downloads. Sets up the screen, manages the saved API keys
 * and writes timestamped messages to the log view.
 */
class WeatherDataActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any other member touches the views; logToScreen and every click
     * handler read through it, so nothing may run before inflation.
     */
    private lateinit var binding: ActivityWeatherdataBinding
    private lateinit var downloadProgressBar: ProgressBar
    private lateinit var progressTextView: TextView // TextView for progress updates
    /**
     * Replaced as a whole by each loadAndPopulateApiKeys call; spinner position i shows
     * loadedApiKeys[i], which the key spinner listener relies on when it indexes by position.
     */
    private var loadedApiKeys = mutableListOf<ApiKeyManager.ApiKeyEntry>()
    /**
     * The entry that the order fetch and the download read their key from; null when no keys are
     * saved or a position outside the list is chosen.
     */
    private var selectedApiKeyEntry: ApiKeyManager.ApiKeyEntry? = null
    /**
     * Read by updateApiKeyFieldVisibility: true shows the key as text, false masks it; flipped by
     * the Show/Save button.
     */
    private var isApiKeyShown: Boolean = false
    /**
     * Progress bar maximum for the running download: the number of part files plus one step for
     * the combine, e.g. 3 parts give 4. Stays 0 until a download has found files.
     */
    private var totalDownloadTasks = 0
    // Met Office order ids offered for selection
    private var metOfficeOrderIds: MutableList<String> = mutableListOf()
    /**
     * The id the Download button uses; set directly when orders load and by the order spinner
     * listener, and set to null whenever a placeholder row is showing.
     */
    private var selectedMetOfficeOrderId: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflation comes first because the key loading below already logs through
        // binding.tvLogOutput, which would fail on an uninitialized lateinit.
        binding = ActivityWeatherdataBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize ProgressBar and TextView
        downloadProgressBar = binding.downloadProgressBar
        progressTextView = binding.progressTextView

        downloadProgressBar.progress = 0
        progressTextView.text = "" //  Clear initially

        //Initialize the API select and inputs
        loadAndPopulateApiKeys()
        setupEventListeners() // Call this to set up listeners

        // The order spinner starts with a placeholder row, so it always has an adapter before any
        // orders are fetched.
        initializeMetOfficeOrdersSpinner()
        // Set up the Spinner
        binding.spnrApiKeys.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Positions past the loaded list, such as the lone "No Keys Saved" row at position 0
            // of an empty list, clear the selection and both text fields instead of indexing out
            // of range.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (loadedApiKeys.isNotEmpty() && position < loadedApiKeys.size) {
                    selectedApiKeyEntry = loadedApiKeys[position]
                    binding.etApiKey.setText(selectedApiKeyEntry?.key)
                    binding.etUsername.setText(selectedApiKeyEntry?.username) // Update username on selection
                    logToScreen("Selected API Key ID: ${selectedApiKeyEntry?.id}", Log.DEBUG)
                } else {
                    selectedApiKeyEntry = null
                    binding.etApiKey.setText("")
                    binding.etUsername.setText("") // Clear username
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Clear Log Button Listener
        binding.btnClearLog.setOnClickListener {
            // The text is cleared first, so the confirmation logged next is the only line left in
            // the view.
            binding.tvLogOutput.text = ""
            logToScreen("Log cleared.")
        }

        logToScreen("WeatherDataActivity initialized.", Log.INFO)
    }

    // Loads the saved keys and sets the initial UI state.
    private fun loadAndPopulateApiKeys() {
        // Each call re-reads storage and resets the selection to the first key, so a caller that
        // wants another key must select it again afterwards.
        loadedApiKeys = ApiKeyManager.loadApiKeys(this)
        updateApiKeySpinner() // Populate the spinner

        if (loadedApiKeys.isNotEmpty()) {
            // The first entry becomes the selection here directly, without waiting for the spinner
            // listener, and both fields show its key and username.
            binding.spnrApiKeys.setSelection(0) // Select the first key by default
            selectedApiKeyEntry = loadedApiKeys[0]
            binding.etApiKey.setText(selectedApiKeyEntry?.key ?: "")
            binding.etUsername.setText(selectedApiKeyEntry?.username ?: "")
            logToScreen("Loaded ${loadedApiKeys.size} API keys. Selected: ${selectedApiKeyEntry?.id}", Log.INFO)
        } else {
            // With no keys, both fields are emptied, the selection dropped and the key field
            // forced back to masked mode.
            binding.etApiKey.setText("")
            binding.etUsername.setText("")
            selectedApiKeyEntry = null
            isApiKeyShown = false // Ensure key field is hidden by default
            updateApiKeyFieldVisibility() // Update UI based on this state
            logToScreen("No API keys loaded.", Log.INFO)
        }
    }

    // Updates the UI elements related to API key visibility
    private fun updateApiKeyFieldVisibility() {
        if (isApiKeyShown) {
            // The visible-password variation shows the key as plain text while keeping the text
            // class; the else branch switches to the masked password variation.
            binding.etApiKey.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            binding.btnShowApiKey.text = "Hide Key"
        } else {
            binding.etApiKey.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.btnShowApiKey.text = "Show/Save Key"
        }
        // Ensure typeface is reapplied if needed
        binding.etApiKey.typeface = binding.etApiKey.typeface
        binding.etApiKey.setSelection(binding.etApiKey.text?.length ?: 0) // Move cursor to end
    }

    /**
     * Rebuilds the key spinner from loadedApiKeys, labelling each row by id only so the stored key
     * never appears in the list; an empty list gets a single placeholder row.
     */
    private fun updateApiKeySpinner() {
        val apiKeyDisplayItems = loadedApiKeys.map { "ID: ${it.id}" }.toMutableList()
        if (apiKeyDisplayItems.isEmpty()) {
            apiKeyDisplayItems.add("No Keys Saved")
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, apiKeyDisplayItems)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spnrApiKeys.adapter = adapter

        // If no keys were loaded, ensure selection is cleared and fields empty
        if (apiKeyDisplayItems.firstOrNull() == "No Keys Saved" && selectedApiKeyEntry != null) {
            binding.etApiKey.setText("")
            binding.etUsername.setText("")
            selectedApiKeyEntry = null
        }
    }

    /**
     * Writes the message to Logcat at the given level and appends it with a local HH:mm:ss.SSS
     * prefix to the on-screen log, e.g. "14:03:07.512: Log cleared."; view work goes through
     * runOnUiThread, so coroutines on other dispatchers may call it.
     */
    internal fun logToScreen(message: String, logLevel: Int = Log.DEBUG, tag: String = "WeatherDataActivity") {
        val logMessage = "${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}: $message" // Use millis
        // Any level outside the six Log constants falls back to debug.
        when (logLevel) {
            Log.VERBOSE -> Log.v(tag, message)
            Log.DEBUG -> Log.d(tag, message)
            Log.INFO -> Log.i(tag, message)
            Log.WARN -> Log.w(tag, message)
            Log.ERROR -> Log.e(tag, message)
            Log.ASSERT -> Log.wtf(tag, message)
            else -> Log.d(tag, message)
        }
        runOnUiThread {
            binding.tvLogOutput.append("$logMessage\n")
            // Scrolling is posted so it runs after the appended line is laid out, keeping the
            // newest line in view.
            binding.svLogOutput.post { binding.svLogOutput.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * Initializes the Met Office Orders spinner with placeholder data.
     */
    private fun initializeMetOfficeOrdersSpinner() {
        // Placeholder only; metOfficeOrderIds stays empty, so selecting this row makes the
        // listener clear the selected order.
        val initialData = mutableListOf<String>("No Orders Loaded")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, initialData)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spnrMetOfficeOrders.adapter = adapter

        binding.spnrMetOfficeOrders.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The size check keeps the placeholder rows "No Orders Loaded" and "No Orders
                // Found" from being taken as order ids, since metOfficeOrderIds is empty whenever
                // they show.
                if (metOfficeOrderIds.isNotEmpty() && position < metOfficeOrderIds.size) {

                    selectedMetOfficeOrderId = metOfficeOrderIds[position]
                    Log.d("WeatherDataActivity", "Selected Met Office Order ID: $selectedMetOfficeOrderId")
                    logToScreen("Selected Met Office Order ID: $selectedMetOfficeOrderId", Log.INFO) // Log selection
                } else {
                    selectedMetOfficeOrderId = null
                    logToScreen("No Met Office Order ID selected.", Log.INFO)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                selectedMetOfficeOrderId = null
            }
        }
    }

    /**
     * Fetches available Met Office order IDs using Volley.
     * @param apiKey The Met Office API key.
     */
    private fun fetchMetOfficeOrders(apiKey: String) {
        // Lists the orders tied to the key; the key travels in an apikey header set by getHeaders
        // below, not in the URL.
        val url = "https://data.hub.api.metoffice.gov.uk/atmospheric-models/1.0.0/orders"
        // Disabled until a listener runs; both the success and the error listener re-enable it,
        // including when parsing throws.
        binding.btnLoadMetOfficeOrders.isEnabled = false
        Toast.makeText(this, "Loading Met Office orders...", Toast.LENGTH_SHORT).show()

        // A new Volley queue is created on each fetch rather than shared with the download.
        val queue = Volley.newRequestQueue(this)

        // Volley delivers responses on the main thread, so the toasts and spinner updates here
        // need no thread switch.
        val listener = Response.Listener<JSONObject> { response ->
            Log.d("WeatherDataActivity", "Met Office Orders Response: $response")
            // Assuming the response structure includes a list of orders with "orderId"
            try {
                // Parsing handles JSONException itself; this catch covers any other exception and
                // falls back to the "No Orders Found" row.
                parseMetOfficeOrdersResponse(response)
            } catch (e: Exception) {
                Log.e("WeatherDataActivity", "Error parsing Met Office orders response", e)
                Toast.makeText(this, "Error parsing order data.", Toast.LENGTH_LONG).show()
                updateMetOfficeOrdersSpinner(emptyList())
            }
            binding.btnLoadMetOfficeOrders.isEnabled = true
        }

        val errorListener = Response.ErrorListener { error ->
            Log.e("WeatherDataActivity", "Volley Error loading Met Office orders: ${error.message}", error)
            var errorMsg = "Error loading orders."
            // Only HTTP error responses carry a networkResponse; timeouts and connection failures
            // leave it null, so the message then has no status code.
            if (error.networkResponse != null) {
                errorMsg += " Status: ${error.networkResponse.statusCode}"
                try {
                    // The error body is decoded as UTF-8 only for Logcat; the user sees just the
                    // status code.
                    val responseBody = String(error.networkResponse.data, Charsets.UTF_8)
                    Log.e("WeatherDataActivity", "Error Response Body: $responseBody")
                } catch (e: Exception) { Log.e("WeatherDataActivity", "Error reading error response body", e) }
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
            updateMetOfficeOrdersSpinner(emptyList())
            binding.btnLoadMetOfficeOrders.isEnabled = true
        }

        // Anonymous subclass so every orders request carries the key, a fixed User-Agent and a
        // JSON accept header; the null body makes it a plain GET.
        val request = object : JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["apikey"] = apiKey
                headers["User-Agent"] = "WeatherDataActivity/1.0"
                headers["accept"] = "application/json"
                return headers
            }
        }
        queue.add(request)
    }

    /**
     * Parses the JSON response from the Met Office Orders API and extracts Order IDs.
     * Assumes JSON structure: {"orders": [{"orderId": "...", ...}], ...}
     *
     * @param response The JSONObject response from Volley.
     */
    private fun parseMetOfficeOrdersResponse(response: JSONObject) {
        // Declared outside the try, so ids gathered before a JSONException are still passed to the
        // spinner, unsorted in that case.
        val parsedIds = mutableListOf<String>() // Temporary list for this parse operation
        try {
            // Check if the "orders" key exists and is an array
            if (response.has("orders")) {
                // getJSONArray throws JSONException when "orders" holds something other than an
                // array, which lands in the catch with an empty list.
                val ordersArray = response.getJSONArray("orders")
                if (ordersArray.length() > 0) {
                    // Iterate through each order object in the array
                    for (i in 0 until ordersArray.length()) {
                        val orderObj = ordersArray.getJSONObject(i) // Get the object at index i
                        // Extract the orderId from each object
                        if (orderObj.has("orderId")) {
                            // Objects without orderId are logged and skipped, e.g.
                            // [{orderId:"b"},{x:1},{orderId:"a"}] yields ["a","b"] after the sort
                            // below.
                            parsedIds.add(orderObj.getString("orderId"))
                        } else {
                            Log.w("WeatherDataActivity", "Order object at index $i is missing 'orderId'.")
                        }
                    }
                    // Sort the collected IDs
                    if (parsedIds.isNotEmpty()) {
                        // Natural string order compares character by character, so "o10" sorts
                        // before "o9".
                        parsedIds.sort()
                        Log.d("WeatherDataActivity", "Successfully parsed ${parsedIds.size} order IDs.")
                    } else {
                        Log.d("WeatherDataActivity", "Parsed response, but no order IDs found in the 'orders' array items.")
                    }
                } else {
                    Log.d("WeatherDataActivity", "The 'orders' array in the response is empty.")
                }
            } else {
                Log.w("WeatherDataActivity", "Response JSON does not contain 'orders' key.")
            }
        } catch (e: JSONException) {
            Log.e("WeatherDataActivity", "JSONException during parsing Met Office orders response", e)
            Toast.makeText(this, "Error: Could not parse order data.", Toast.LENGTH_LONG).show()
        }
        // Always update the spinner after attempting to parse, using the collected IDs (or empty list on error)
        updateMetOfficeOrdersSpinner(parsedIds)
    }

    /**
     * Updates the Met Office Orders Spinner with the fetched order IDs.
     * @param orderIds A list of order ID strings to display.
     */
    private fun updateMetOfficeOrdersSpinner(orderIds: List<String>) {
        // metOfficeOrderIds is both the lookup list for the order spinner listener and, when
        // non-empty, the adapter's backing list, so it is cleared and refilled rather than
        // replaced.
        metOfficeOrderIds.clear() // Clear previous IDs

        if (orderIds.isNotEmpty()) {
            metOfficeOrderIds.addAll(orderIds)
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, metOfficeOrderIds)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.spnrMetOfficeOrders.adapter = adapter
            // The selected id is set directly as well as through setSelection, so Download can use
            // the first order without waiting for the listener.
            binding.spnrMetOfficeOrders.setSelection(0)
            selectedMetOfficeOrderId = metOfficeOrderIds[0]
            Toast.makeText(this, "${orderIds.size} Met Office orders loaded.", Toast.LENGTH_SHORT).show()
        } else {
            metOfficeOrderIds.clear() // Ensure it's empty
            // An empty result, from a failed request or a parse with no ids, shows "No Orders
            // Found" and leaves no order selected, which makes the Download click refuse to start.
            val initialData = mutableListOf("No Orders Found") // Message if list is empty
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, initialData)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.spnrMetOfficeOrders.adapter = adapter
            selectedMetOfficeOrderId = null
        }
    }

    /**
     * Switches to the main thread whatever dispatcher calls it; the bar is only moved when a total
     * is known, and every status line is also written to the on-screen log.
     */
    private suspend fun updateDownloadProgressUI(completedTasks: Int, statusText: String) {
        withContext(Dispatchers.Main) {
            if (totalDownloadTasks > 0) {
                downloadProgressBar.progress = completedTasks
            } else {
                downloadProgressBar.progress = 0
            }
            progressTextView.text = statusText
            // Also log the detailed progress to the screen
            logToScreen(statusText, Log.INFO)
        }
    }

    // Lists the files of an order, downloads or reuses each part, combines them into a
    // single GRIB file in Downloads/Grib and keeps the progress UI updated.
    internal suspend fun downloadAndProcessOrder(orderId: String, apiKey: String) {
        val baseApiUrl = "https://data.hub.api.metoffice.gov.uk/atmospheric-models/1.0.0"
        // Both the file list and each part are requested under the order's "latest" path.
        val orderDetailUrl = "$baseApiUrl/orders/$orderId/latest"

        // One queue is shared by the file-list request and every part download of this run.
        val requestQueue = Volley.newRequestQueue(this@WeatherDataActivity)

        // The UI reset and button disable happen on the main thread before any network call, so
        // the button cannot start a second run meanwhile; each exit below re-enables it.
        withContext(Dispatchers.Main) {
            downloadProgressBar.visibility = View.VISIBLE
            progressTextView.visibility = View.VISIBLE
            downloadProgressBar.progress = 0
            progressTextView.text = "Fetching file list for order $orderId..."
            binding.btnDownloadUKMOData.isEnabled = false
        }
        logToScreen("Fetching file list for order $orderId...", Log.INFO)

        // Suspends until the list request finishes; an empty result is handled the same whether
        // the order has no files or the request failed.
        val fileIds = fetchFileIdsForOrder(orderDetailUrl, apiKey, requestQueue)

        if (fileIds.isEmpty()) {
            withContext(Dispatchers.Main) {
                progressTextView.text = "No files found for $orderId or error fetching list."
                binding.btnDownloadUKMOData.isEnabled = true
            }
            logToScreen("No files for $orderId or error fetching list.", Log.WARN)
            return
        }

        // One extra step is reserved for combining, so 5 files give a maximum of 6 and the bar
        // only reaches full after the combined file is saved.
        totalDownloadTasks = fileIds.size + 1
        withContext(Dispatchers.Main) {
            downloadProgressBar.max = totalDownloadTasks
        }
        updateDownloadProgressUI(0, "Found ${fileIds.size} files. Checking existing downloads...")

        var overallDownloadSuccess = true
        // Parts live in a cache folder named after the order, so a rerun for the same order finds
        // and reuses them; clearMetOfficeCache deletes folders by the same prefix.
        val tempCacheDir = File(cacheDir, "metoffice_files_$orderId")
        // Holds reused and newly downloaded parts in fileIds order; this is exactly the set that
        // gets combined.
        val successfullyDownloadedTempFiles = mutableListOf<File>()

        if (!tempCacheDir.exists()) {
            tempCacheDir.mkdirs()
        } else {
            logToScreen("Resume: Found existing temp directory for Order ID: $orderId", Log.INFO)
        }

        var filesSuccessfullyProcessed = 0

        // Any failure breaks out at once with overallDownloadSuccess false, leaving the parts
        // saved so far in the cache for the next run.
        for ((index, fileId) in fileIds.withIndex()) {
            val currentFileNumberForDisplay = index + 1
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, e.g. "a b/c" is stored as "a_b_c.grib_part".
            val safeFileName = fileId.replace(Regex("[^a-zA-Z0-9._-]"), "_") + ".grib_part"
            val tempFile = File(tempCacheDir, safeFileName)

            // A non-empty part from an earlier run counts as done without a request; a zero-length
            // file is downloaded again and overwritten.
            if (tempFile.exists() && tempFile.length() > 0) {
                logToScreen("Skipping download (already exists): ${tempFile.name}", Log.INFO)
                successfullyDownloadedTempFiles.add(tempFile)
                filesSuccessfullyProcessed++
                updateDownloadProgressUI(filesSuccessfullyProcessed, "Verified $currentFileNumberForDisplay/${fileIds.size}: ${fileId.take(25)}...")
                continue
            }

            // While a part downloads, the bar stays at the count of finished parts and only the
            // status text changes; take(25) shortens long ids for display.
            updateDownloadProgressUI(filesSuccessfullyProcessed, "Downloading $currentFileNumberForDisplay/${fileIds.size}: ${fileId.take(25)}...")

            val encodedFileId = try {
                // The encoded id fills one path segment; URLEncoder turns a space into + and a
                // slash into %2F. The catch covers the checked exception for the charset name.
                URLEncoder.encode(fileId, "UTF-8")
            } catch (e: Exception) {
                logToScreen("Failed to URL encode fileId: $fileId. Aborting.", Log.ERROR)
                overallDownloadSuccess = false
                break
            }

            try {
                val specificFileUrl = "$baseApiUrl/orders/$orderId/latest/$encodedFileId/data"
                logToScreen("URL ($currentFileNumberForDisplay/${fileIds.size}): $specificFileUrl", Log.DEBUG)

                // Waits 500 ms between part requests; the first part is requested without a pause.
                if (index > 0) delay(500)

                // Null marks a failed download and ends the loop.
                val downloadedBytes = downloadBinaryFile(specificFileUrl, apiKey, requestQueue)

                if (downloadedBytes != null) {
                    try {
                        // The whole body is held in memory and written in one call; use closes the
                        // stream even when write throws.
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

        // Size report only; it reads file lengths and changes nothing.
        if (successfullyDownloadedTempFiles.isNotEmpty()) {
            // Log file size distribution information
            if (successfullyDownloadedTempFiles.size > 1) {
                // Groups parts by byte length in first-seen order; lengths 100, 200, 100 give a
                // group of 2 files at 100 and 1 file at 200.
                val sizeMap = successfullyDownloadedTempFiles.groupBy { it.length() }

                logToScreen("File size distribution:", Log.INFO)
                var mostCommonSize = -1L
                var maxCount = 0
                var allSameSize = true
                val firstSize = successfullyDownloadedTempFiles.firstOrNull()?.length() ?: -1L

                sizeMap.forEach { (size, files) ->
                    val sizeKB = String.format("%.2f KB", size.toDouble() / 1024)
                    logToScreen("- Size: $sizeKB (${size} bytes) - Count: ${files.size}", Log.INFO)

                    // Strict greater-than keeps the earlier group on ties, so lengths 100 and 200
                    // report 100 as most common.
                    if (files.size > maxCount) {
                        mostCommonSize = size
                        maxCount = files.size
                    }

                    if (size != firstSize && successfullyDownloadedTempFiles.size > 1) {
                        allSameSize = false
                    }
                }

                // allSameSize stays true only when every group's size equals the first part's
                // length, that is when there is a single group.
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

        // Combining runs only when every part succeeded; a partial run goes straight to the final
        // UI update and keeps its parts.
        if (overallDownloadSuccess && successfullyDownloadedTempFiles.isNotEmpty()) {
            updateDownloadProgressUI(filesSuccessfullyProcessed, "Combining ${successfullyDownloadedTempFiles.size} downloaded files...")
            // A local-time stamp makes names such as
            // "<orderId>_<yyyyMMdd>_<HHmmss>_combined.grib", so reruns in different seconds
            // produce different files.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val finalFileName = "${orderId}_${timestamp}_combined.grib"
            logToScreen("Attempting to combine and save to Public Downloads: $finalFileName", Log.INFO)

            var publicFileUri: Uri? = null
            val resolver = applicationContext.contentResolver
            // Set only on API 29+ once the MediaStore row exists, and read by the catch to delete
            // a half-written entry.
            var outputStreamUriForCleanup: Uri? = null // To keep track of the URI for cleanup on error

            try {
                // API 29+ writes through MediaStore into Downloads/Grib; older versions need the
                // storage permission and write a plain file there.
                val newMediaStoreUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, finalFileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/x-grib")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Grib")
                        put(MediaStore.MediaColumns.IS_PENDING, 1) // Mark as pending while writing
                    }
                    val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    // insert returns null when the row cannot be created, turned into an
                    // IOException so the catch below handles it.
                    val uri = resolver.insert(collection, contentValues)
                        ?: throw IOException("MediaStore failed to create entry for $finalFileName.")
                    outputStreamUriForCleanup = uri // Store for potential cleanup
                    uri
                } else {
                    // Legacy
                    if (ContextCompat.checkSelfPermission(this@WeatherDataActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Without the permission the combine fails through the catch, so the parts
                        // stay cached for a retry once it is granted.
                        logToScreen("WRITE_EXTERNAL_STORAGE permission needed for pre-Q. Please grant.", Log.ERROR)
                        throw SecurityException("WRITE_EXTERNAL_STORAGE permission not granted for pre-Q public save.")
                    }
                    val publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val gribSubDir = File(publicDownloadsDir, "Grib")
                    if (!gribSubDir.exists()) {
                        // mkdirs can return false when the folder appeared meanwhile, hence the
                        // second exists check before giving up.
                        if (!gribSubDir.mkdirs() && !gribSubDir.exists()) {
                            throw IOException("Failed to create public Downloads/Grib dir: ${gribSubDir.absolutePath}")
                        }
                    }
                    val legacyFile = File(gribSubDir, finalFileName)
                    // The file URI carries the path that the legacy branch below turns back into a
                    // File.
                    Uri.fromFile(legacyFile)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // A null stream becomes an IOException; use closes the stream before
                    // IS_PENDING is cleared below.
                    resolver.openOutputStream(newMediaStoreUri)?.use { finalOutputStream ->
                        if (successfullyDownloadedTempFiles.isNotEmpty() && successfullyDownloadedTempFiles.size > 1) {
                            // Parts are concatenated smallest first, not in fileIds order: lengths
                            // 300, 100, 200 are written as 100, 200, 300. sortBy is stable, so
                            // equal-length parts keep their list order.
                            successfullyDownloadedTempFiles.sortBy { tempFile -> tempFile.length() }
                        }
                        successfullyDownloadedTempFiles.forEach { tempFile ->
                            FileInputStream(tempFile).use { fis -> fis.copyTo(finalOutputStream) }
                        }
                        finalOutputStream.flush()
                    } ?: throw IOException("MediaStore failed to open output stream for ${newMediaStoreUri}.")
                } else { // Legacy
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
                    // Registers the new file with the media scanner on older versions so it shows
                    // up in file browsers.
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(legacyFile.absolutePath), arrayOf("application/x-grib"), null)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Clearing IS_PENDING publishes the finished file to other apps; until then
                    // the entry is hidden from them.
                    val updateValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                    resolver.update(newMediaStoreUri, updateValues, null, null)
                }

                publicFileUri = newMediaStoreUri
                // Counts the combine as the final progress step, so the bar reaches its maximum,
                // e.g. 4 of 4 for 3 parts.
                filesSuccessfullyProcessed++
                logToScreen("Successfully combined and saved to Public Downloads: $publicFileUri", Log.INFO)
                updateDownloadProgressUI(filesSuccessfullyProcessed, "Complete! Saved to Downloads: $finalFileName")

                // *** Successful combine means we can delete the temporary parts ***
                logToScreen("Cleanup: Deleting temp files after success.", Log.DEBUG)
                // Parts are deleted only after the combined file has been written and published.
                successfullyDownloadedTempFiles.forEach { part -> if(part.exists()) part.delete() }
                if (tempCacheDir.exists()) tempCacheDir.deleteRecursively()
                // *** End Cleanup ***

            } catch (e: Exception) {
                logToScreen("Error combining/saving to Public Downloads: ${e.message}", Log.ERROR)
                e.printStackTrace()
                // Marking failure keeps the part folder, which the check at the end would
                // otherwise delete.
                overallDownloadSuccess = false
                updateDownloadProgressUI(filesSuccessfullyProcessed, "Error saving final file. Check logs.")
                // If MediaStore entry was created but pending, try to delete it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && outputStreamUriForCleanup != null) {
                    try {
                        // Removes the pending MediaStore row so no partial file is left in
                        // Downloads; a failure here is only logged.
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

        // Reached after every path except the early return above, and re-enables Download in each
        // case.
        withContext(Dispatchers.Main) {
            binding.btnDownloadUKMOData.isEnabled = true
            if (!overallDownloadSuccess) {
                // A failed run whose status still reads as complete or combining is rewritten to a
                // resume hint; statuses containing Error, or a Downloading line, are left as they
                // are.
                if (progressTextView.text.contains("Complete!", ignoreCase = true) ||
                    (progressTextView.text.contains("Combining", ignoreCase = true) && !progressTextView.text.contains("Error", ignoreCase = true))) {
                    progressTextView.text = "Process incomplete. Click Download to Resume."
                }
            }
        }
        // Only a fully successful run removes the part folder; any failure keeps it for the
        // skip-existing check on the next run.
        if (overallDownloadSuccess && tempCacheDir.exists()) { // Ensure deletion if everything was perfect
            tempCacheDir.deleteRecursively()
        }
    } // end downloadAndProcessOrder

    /**
     * Suspends until the order detail request completes and returns its file IDs, or an empty list
     * on any failure (FileIdsSuccessListener / FileIdsErrorListener).
     */
    private suspend fun fetchFileIdsForOrder(orderDetailUrl: String, apiKey: String, requestQueue: RequestQueue): List<String> = suspendCancellableCoroutine { continuation ->
        Log.d("WeatherDataActivity", "Fetching file IDs from: $orderDetailUrl")
        // The continuation is handed to both listeners, so they are what resume it with the
        // result; the success listener also gets a fresh empty mutable list.
        val request = FileIdsRequest(orderDetailUrl, apiKey, FileIdsSuccessListener(mutableListOf(), continuation), FileIdsErrorListener(continuation))
        // Registered before the request is queued, so cancelling the coroutine, e.g. when
        // lifecycleScope is cancelled, runs the handler built around this request.
        continuation.invokeOnCancellation(FileIdsCancelHandler(request))
        requestQueue.add(request)
    }

    /**
     * Suspends until the whole body is downloaded and returns its bytes, or null on failure
     * (BinaryFileSuccessListener / BinaryFileErrorListener).
     */
    private suspend fun downloadBinaryFile(downloadUrl: String, apiKey: String, requestQueue: RequestQueue): ByteArray? = suspendCancellableCoroutine { continuation ->
        Log.d("WeatherDataActivity", "Downloading binary file from: $downloadUrl")
        // Same pattern as fetchFileIdsForOrder: both listeners get the continuation, and the
        // cancellation handler is registered before the request is queued.
        val request = BinaryFileRequest(downloadUrl, apiKey, BinaryFileSuccessListener(continuation), BinaryFileErrorListener(continuation))
        continuation.invokeOnCancellation(BinaryDownloadCancelHandler(request))
        requestQueue.add(request)
    }

    /**
     * Copies one existing file into the public Downloads folder and returns its URI, or null on
     * any failure; it writes to the Downloads root, not a Grib subfolder.
     */
    private fun saveFileToDownloads(fileToSave: File, finalFileName: String): Uri? {
        // A missing source returns null before any MediaStore row or file is created.
        if (!fileToSave.exists()) {
            Log.e("WeatherDataActivity", "Source file to save does not exist: ${fileToSave.absolutePath}")
            return null
        }
        val resolver = contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, finalFileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/x-grib")
        }
        var uri: Uri? = null

        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.apply {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // IS_PENDING 1 hides the row while the copy is written; it is cleared only
                    // after the stream closes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                if (uri == null) {
                    Log.e("WeatherDataActivity", "MediaStore.Downloads.EXTERNAL_CONTENT_URI returned null.")
                    throw IOException("MediaStore.Downloads.EXTERNAL_CONTENT_URI returned null.")
                }
                resolver.openOutputStream(uri)?.use { outputStream ->
                    FileInputStream(fileToSave).use { inputStream -> inputStream.copyTo(outputStream) }
                } ?: throw IOException("Failed to get output stream for URI: $uri")

                // The insert values are cleared so the update changes only IS_PENDING.
                contentValues.clear()
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)
                Log.i("WeatherDataActivity", "File saved to Downloads (API 29+): $uri")
                uri
            } else { // Older Android (API < 29)
                @Suppress("DEPRECATION")
                val downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                if (!downloadsDir.exists()) {
                    // The mkdirs result is not checked; a failure surfaces as an exception when
                    // the output stream is opened.
                    downloadsDir.mkdirs()
                }
                val destinationFile = File(downloadsDir, finalFileName)
                FileInputStream(fileToSave).use { inputStream ->
                    FileOutputStream(destinationFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                uri = Uri.fromFile(destinationFile)
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                    data = uri
                }
                // On older versions the media scanner learns of the new file through this
                // broadcast.
                sendBroadcast(mediaScanIntent)
                Log.i("WeatherDataActivity", "File saved to Downloads (API < 29): $destinationFile")
                uri
            }
        } catch (e: Exception) {
            Log.e("WeatherDataActivity", "Error saving file to Downloads: ${e.message}", e)
            // Copied to a val so the non-null check can smart-cast the captured var.
            val currentUri = uri
            // Only API 29+ creates a MediaStore row to remove; the legacy branch leaves any partly
            // written file in place.
            if (currentUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try { resolver.delete(currentUri, null, null) } catch (deleteEx: Exception) {
                    Log.e("WeatherDataActivity", "Error deleting pending MediaStore entry: ${deleteEx.message}", deleteEx)
                }
            }
            null
        }
    }

    /**
     * Each handler gets the activity and the clicked view explicitly; the key spinner listener and
     * the Clear Log button are wired in onCreate instead.
     */
    private fun setupEventListeners() {
        binding.btnShowApiKey.setOnClickListener { onToggleApiKeyVisibilityClick(this, it) }
        binding.btnSaveNewApiKey.setOnClickListener { onSaveApiKeyClick(this, it) }
        binding.btnDeleteApiKey.setOnClickListener { onDeleteApiKeyClick(this, it) }
        binding.btnLoadMetOfficeOrders.setOnClickListener { onFetchOrdersClick(this, it) }
        binding.btnClearCache.setOnClickListener { onClearCacheClick(this, it) }
        binding.btnDownloadUKMOData.setOnClickListener { onDownloadClick(this, it) }
    }

    // Saves edits to the selected key (if any) before toggling the key field's visibility.
    private fun onToggleApiKeyVisibilityClick(activity: WeatherDataActivity, view: View) {
        // Edits are saved only when the trimmed key or username differs from the selected entry;
        // with no selection the field just toggles.
        if (activity.selectedApiKeyEntry != null) {
            val currentKeyText = activity.binding.etApiKey.text.toString().trim()
            val currentUsernameText = activity.binding.etUsername.text.toString().trim()
            if (currentKeyText != activity.selectedApiKeyEntry!!.key || currentUsernameText != activity.selectedApiKeyEntry!!.username) {
                if (ApiKeyManager.updateApiKey(activity, activity.selectedApiKeyEntry!!.id, currentKeyText, currentUsernameText)) {
                    Toast.makeText(activity, "Key updated successfully.", Toast.LENGTH_SHORT).show()
                    activity.logToScreen("Updated API Key ID: ${activity.selectedApiKeyEntry!!.id}", Log.INFO)
                    // Reloading resets selectedApiKeyEntry to the first stored key, and the lookup
                    // below searches the reloaded list for that entry's id.
                    activity.loadAndPopulateApiKeys()
                    val index = activity.loadedApiKeys.indexOfFirst { it.id == activity.selectedApiKeyEntry?.id }
                    if (index != -1) activity.binding.spnrApiKeys.setSelection(index)
                } else {
                    Toast.makeText(activity, "Failed to update key.", Toast.LENGTH_SHORT).show()
                    activity.logToScreen("Failed to update API Key ID: ${activity.selectedApiKeyEntry!!.id}", Log.ERROR)
                }
            }
        }

        // The visibility flips whether or not the save succeeded.
        activity.isApiKeyShown = !activity.isApiKeyShown
        activity.updateApiKeyFieldVisibility()
        activity.logToScreen("API Key visibility toggled to: ${if (activity.isApiKeyShown) "Shown" else "Hidden"}", Log.DEBUG)
    }

    /**
     * Adds the field contents as a new key; a key that is empty after trimming is refused, while
     * an empty username is accepted.
     */
    private fun onSaveApiKeyClick(activity: WeatherDataActivity, view: View) {
        val apiKeyToSave = activity.binding.etApiKey.text.toString().trim()
        val usernameToSave = activity.binding.etUsername.text.toString().trim()

        if (apiKeyToSave.isNotEmpty()) {
            val newEntry = ApiKeyManager.addNewApiKey(activity, apiKeyToSave, usernameToSave)
            // Null from addNewApiKey is reported as a duplicate or internal error, and the fields
            // keep their text so the user can retry.
            if (newEntry != null) {
                val message = "API Key saved with ID: ${newEntry.id}"
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                activity.logToScreen(message, Log.INFO)
                activity.loadAndPopulateApiKeys()
                val idx = activity.loadedApiKeys.indexOfFirst { it.id == newEntry.id }
                if (idx != -1) activity.binding.spnrApiKeys.setSelection(idx)
                activity.binding.etApiKey.setText("")
                activity.binding.etUsername.setText("")
            } else {
                val message = "Failed to save API Key. It might be a duplicate or an internal error occurred."
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                activity.logToScreen(message, Log.WARN)
            }
        } else {
            val message = "API Key field cannot be empty to save."
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            activity.logToScreen(message, Log.WARN)
        }
    }

    /**
     * Deletes the selected key by id; after success the reload selects the first remaining key or
     * clears both fields when none are left.
     */
    private fun onDeleteApiKeyClick(activity: WeatherDataActivity, view: View) {
        if (activity.selectedApiKeyEntry == null) {
            val message = "No API Key selected to delete."
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            activity.logToScreen(message, Log.WARN)
            return
        }
        val keyIdToDelete = activity.selectedApiKeyEntry!!.id
        val success = ApiKeyManager.deleteApiKey(activity, keyIdToDelete)
        if (success) {
            val message = "API Key with ID: $keyIdToDelete deleted successfully."
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            activity.logToScreen(message, Log.INFO)
            activity.loadAndPopulateApiKeys()
        } else {
            val message = "Failed to delete API Key with ID: $keyIdToDelete."
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.logToScreen(message, Log.ERROR)
        }
    }

    private fun onFetchOrdersClick(activity: WeatherDataActivity, view: View) {
        // Requires a selected entry with a non-empty stored key; the text currently in the key
        // field is not used.
        if (activity.selectedApiKeyEntry != null && activity.selectedApiKeyEntry!!.key.isNotEmpty()) {
            activity.logToScreen("Attempting to fetch Met Office orders with API Key ID: ${activity.selectedApiKeyEntry!!.id}", Log.INFO)
            activity.fetchMetOfficeOrders(activity.selectedApiKeyEntry!!.key)
        } else {
            val message = "No valid API Key selected to fetch Met Office orders."
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.logToScreen(message, Log.WARN)
        }
    }

    /**
     * Only the per-order part folders are removed; combined files already in Downloads are
     * untouched.
     */
    private fun onClearCacheClick(activity: WeatherDataActivity, view: View) {
        activity.clearMetOfficeCache()
    }

    /**
     * Validates the key and the order id, then downloads and combines the order in a coroutine.
     */
    private fun onDownloadClick(activity: WeatherDataActivity, view: View) {
        val currentApiKey = activity.selectedApiKeyEntry?.key
        val currentOrderId = activity.selectedMetOfficeOrderId


        // Both checks run before any UI change, so a missing key or order only shows an error and
        // a log line.
        if (currentApiKey.isNullOrEmpty()) {
            val message = "API Key is not selected or empty. Cannot download."
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.logToScreen(message, Log.ERROR)
            return
        }

        if (currentOrderId.isNullOrEmpty()) {
            val message = "Met Office Order ID is not selected. Cannot download."
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.logToScreen(message, Log.ERROR)
            return
        }

        activity.logToScreen("Download process initiated for Order ID: $currentOrderId with API Key ID: ${activity.selectedApiKeyEntry?.id}", Log.INFO)
        Toast.makeText(activity, "Download for $currentOrderId started...", Toast.LENGTH_SHORT).show()

        // lifecycleScope cancels the work when the activity is destroyed; id and key are captured
        // now, so changing the spinners mid-download does not affect this run.
        activity.lifecycleScope.launch {
            activity.downloadOrderAndReport(currentOrderId, currentApiKey)
        }
    }

    /**
     * Resets the progress views, then deletes each cache subfolder named with the metoffice_files_
     * prefix, the layout downloadAndProcessOrder uses for its parts.
     */
    private fun clearMetOfficeCache() {

        // Reset progress bar and text
        downloadProgressBar.progress = 0
        progressTextView.text = ""

        if (cacheDir.exists() && cacheDir.isDirectory) {
            // listFiles returns null when the folder cannot be read, which the ?. call below turns
            // into zero deletions.
            val cachedDirectories = cacheDir.listFiles { file ->
                file.isDirectory && file.name.startsWith("metoffice_files_")
            }
            var deletedCount = 0
            cachedDirectories?.forEach { dir ->
                if (dir.deleteRecursively()) { // deleteRecursively to remove files within
                    // Only folders removed completely are counted; a partly deleted folder is not.
                    deletedCount++
                }
            }
            val message = if (deletedCount > 0) {
                "Cleared $deletedCount cached download directories."
            } else {
                "No Met Office temporary cache files found."
            }
            logToScreen(message, Log.INFO)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }
}

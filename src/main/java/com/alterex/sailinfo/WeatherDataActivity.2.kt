package com.alterex.sailinfo

import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.alterex.sailinfo.databinding.ActivityWeatherdataBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class WeatherDataActivity : AppCompatActivity() {

    // --- UI Elements ---
    private lateinit var binding: ActivityWeatherdataBinding

    private lateinit var downloadProgressBar: ProgressBar

    private lateinit var progressTextView: TextView



    // --- State Variables ---
    private var totalDownloadTasks: Int = 0

    // Met Office specific state
    private var metOfficeOrderIds: MutableList<String> = mutableListOf()
    private var selectedMetOfficeOrderId: String? = null


    // --- Initialization and Load Met Office ---

    /**
     * Initializes the Met Office Orders spinner with placeholder data.
     */
    private fun initializeMetOfficeOrdersSpinner() {
        // This placeholder has no matching entry in metOfficeOrderIds, so selecting it leaves no
        // order ID selected.
        val initialData = mutableListOf<String>("No Orders Loaded")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, initialData)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spnrMetOfficeOrders.adapter = adapter

        binding.spnrMetOfficeOrders.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner may be showing a placeholder entry while metOfficeOrderIds is empty,
                // so a position only maps to an ID when it is within that list. Otherwise the
                // selection is cleared.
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
        val url = "https://data.hub.api.metoffice.gov.uk/atmospheric-models/1.0.0/orders"
        // The button stays disabled while a request is in flight. Both the success and error
        // listeners re-enable it, so no path leaves it off.
        binding.btnLoadMetOfficeOrders.isEnabled = false
        Toast.makeText(this, "Loading Met Office orders...", Toast.LENGTH_SHORT).show()

        // A new request queue is created on every load.
        val queue = Volley.newRequestQueue(this)

        val listener = Response.Listener<JSONObject> { response ->
            Log.d("WeatherDataActivity", "Met Office Orders Response: $response")
            // Assuming the response structure includes a list of orders with "orderId"
            try {
                // The parser handles JSONException itself. Any other exception lands here and
                // leaves the spinner on "No Orders Found".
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
            // networkResponse is null when no HTTP reply arrived, such as on a timeout or with no
            // connection. The status code is only added when the server answered.
            if (error.networkResponse != null) {
                errorMsg += " Status: ${error.networkResponse.statusCode}"
                try {
                    val responseBody = String(error.networkResponse.data, Charsets.UTF_8)
                    Log.e("WeatherDataActivity", "Error Response Body: $responseBody")
                } catch (e: Exception) { Log.e("WeatherDataActivity", "Error reading error response body", e) }
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
            updateMetOfficeOrdersSpinner(emptyList())
            binding.btnLoadMetOfficeOrders.isEnabled = true
        }

        val request = object : JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
            // The key travels in an "apikey" header on every request rather than in the URL.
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
        val parsedIds = mutableListOf<String>() // Temporary list for this parse operation
        // On a JSONException, the IDs collected before the failing item stay in parsedIds. The
        // spinner then shows that partial list rather than nothing.
        try {
            // Check if the "orders" key exists and is an array
            if (response.has("orders")) {
                val ordersArray = response.getJSONArray("orders")
                if (ordersArray.length() > 0) {
                    // Iterate through each order object in the array
                    for (i in 0 until ordersArray.length()) {
                        // A non-object item throws here and ends the loop. Items without "orderId"
                        // are only logged and skipped.
                        val orderObj = ordersArray.getJSONObject(i) // Get the object at index i
                        // Extract the orderId from each object
                        if (orderObj.has("orderId")) {
                            parsedIds.add(orderObj.getString("orderId"))
                        } else {
                            Log.w("WeatherDataActivity", "Order object at index $i is missing 'orderId'.")
                        }
                    }
                    // Sort the collected IDs
                    if (parsedIds.isNotEmpty()) {
                        // Sorting fixes the display order, so index 0 and the default selection
                        // are the lowest ID.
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
        metOfficeOrderIds.clear() // Clear previous IDs

        if (orderIds.isNotEmpty()) {
            metOfficeOrderIds.addAll(orderIds)
            // The adapter is built from metOfficeOrderIds, so spinner positions line up with the
            // indexes used in onItemSelected.
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, metOfficeOrderIds)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.spnrMetOfficeOrders.adapter = adapter
            binding.spnrMetOfficeOrders.setSelection(0)
            // The selected ID is set directly so it is valid straight away, without waiting for
            // onItemSelected to run after setSelection.
            selectedMetOfficeOrderId = metOfficeOrderIds[0]
            Toast.makeText(this, "${orderIds.size} Met Office orders loaded.", Toast.LENGTH_SHORT).show()
        } else {
            // The list was already cleared at the start of this method; this keeps the empty state
            // explicit next to the placeholder adapter.
            metOfficeOrderIds.clear() // Ensure it's empty
            val initialData = mutableListOf("No Orders Found") // Message if list is empty
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, initialData)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.spnrMetOfficeOrders.adapter = adapter
            selectedMetOfficeOrderId = null
        }
    }

    // --- Progress and Status Helpers ---

    private suspend fun updateDownloadProgressUI(completedTasks: Int, statusText: String) {
        // The views may only be touched on the main thread, so this can be called from background
        // coroutines.
        withContext(Dispatchers.Main) {
            // With no tasks counted, the bar is reset to 0 whatever completedTasks says.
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




} // End of Activity Class

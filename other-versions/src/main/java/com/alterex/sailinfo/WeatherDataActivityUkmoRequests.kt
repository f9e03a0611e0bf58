/*
 * Lets a user manage stored API keys through a spinner and a text field, and wires the buttons
 * that load orders, clear cached order details and download a chosen file. Two suspend helpers
 * wrap a single Volley GET as a cancellable coroutine, each sending the key in an "apikey" header:
 * one collects file IDs from an order's JSON, the other returns a file's raw bytes. The listeners
 * keep the spinner, the key field and selectedApiKeyEntry in step, and they reset the masking flag
 * to hidden whenever the selection changes or is cleared. setupEventListeners must run after
 * binding is assigned, because every listener reads views through it.
 */
package com.alterex.sailinfo

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.alterex.sailinfo.databinding.ActivityWeatherdataBinding

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class WeatherDataActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWeatherdataBinding
    /**
     * Starts false so the key is masked, and every selection change, clear or missing-selection
     * click sets it back to false.
     */
    private var isApiKeyShown = false
    private var selectedApiKeyEntry: ApiKeyManager.ApiKeyEntry? = null
    /**
     * Positions match the spinner's: onItemSelected reads loadedApiKeys[position], so the list and
     * the spinner adapter must share the same order.
     */
    private var loadedApiKeys: List<ApiKeyManager.ApiKeyEntry> = ArrayList()

    /**
     * Suspends until one GET completes and returns the non-empty fileId values in array order, or
     * throws the Volley error at the call site. For example, files [{fileId:"a"},{},{fileId:"b"}]
     * gives [a, b], and a response with no files array gives an empty list.
     */
    private suspend fun fetchFileIdsForOrder(orderDetailUrl: String, apiKey: String, requestQueue: RequestQueue): List<String> = suspendCancellableCoroutine { continuation ->
        Log.d("WeatherDataActivity", "Fetching file IDs from: $orderDetailUrl")
        val fileIds = mutableListOf<String>()

        val responseListener = Response.Listener<JSONObject> { response ->
            val files = response.optJSONArray("files")
            if (files != null) {
                for (i in 0 until files.length()) {
                    // optJSONObject gives null for an element that is not an object and optString
                    // gives "" for a missing key, so both cases end up empty and are skipped by
                    // the next check.
                    val fileId = files.optJSONObject(i)?.optString("fileId").orEmpty()
                    if (fileId.isNotEmpty()) fileIds.add(fileId)
                }
            }
            // The isActive check drops a response that arrives after the coroutine was cancelled
            // or already resumed.
            if (continuation.isActive) continuation.resume(fileIds)
        }
        val errorListener = Response.ErrorListener { error ->
            if (continuation.isActive) continuation.resumeWithException(error)
        }

        // Sends the API key as a request header
        val jsonObjectRequest = object : JsonObjectRequest(
            Request.Method.GET, orderDetailUrl, null, responseListener, errorListener
        ) {
            override fun getHeaders(): MutableMap<String, String> = hashMapOf("apikey" to apiKey)
        }

        // Cancelling the awaiting coroutine also cancels the Volley request, so the queue stops
        // work nobody is waiting for.
        continuation.invokeOnCancellation { jsonObjectRequest.cancel() }
        requestQueue.add(jsonObjectRequest)
    }

    /**
     * Suspends until the GET completes and returns the response body bytes unchanged, or throws
     * the Volley error.
     */
    private suspend fun downloadBinaryFile(downloadUrl: String, apiKey: String, requestQueue: RequestQueue): ByteArray = suspendCancellableCoroutine { continuation ->
        Log.d("WeatherDataActivity", "Downloading binary file from: $downloadUrl")

        val responseListener = Response.Listener<ByteArray> { data ->
            if (continuation.isActive) continuation.resume(data)
        }
        val errorListener = Response.ErrorListener { error ->
            if (continuation.isActive) continuation.resumeWithException(error)
        }

        // Raw byte request that sends the API key as a request header
        val byteArrayRequest = object : Request<ByteArray>(Method.GET, downloadUrl, errorListener) {
            override fun getHeaders(): MutableMap<String, String> = hashMapOf("apikey" to apiKey)

            // Passes the body through without decoding, and attaches a cache entry built from the
            // response headers.
            override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
                Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

            // A plain Request has no success listener of its own, so the bytes are forwarded here
            // to the listener that resumes the coroutine.
            override fun deliverResponse(response: ByteArray) {
                responseListener.onResponse(response)
            }
        }

        continuation.invokeOnCancellation { byteArrayRequest.cancel() }
        requestQueue.add(byteArrayRequest)
    }

    private fun setupEventListeners() {
        binding.spnrApiKeys.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // When the list is non-empty but the position is out of range, neither branch runs
                // and the current selection and field stay as they were.
                if (loadedApiKeys.isNotEmpty() && position < loadedApiKeys.size) {
                    selectedApiKeyEntry = loadedApiKeys[position]
                    binding.etApiKey.setText(selectedApiKeyEntry?.key ?: "")
                    logToScreen("Selected API Key ID: ${selectedApiKeyEntry?.id}", Log.INFO)
                    // Ensure the key is masked by default when selection changes
                    isApiKeyShown = false
                    updateApiKeyFieldVisibility()
                } else if (loadedApiKeys.isEmpty()) {
                    binding.etApiKey.setText("")
                    selectedApiKeyEntry = null
                    isApiKeyShown = false // Ensure it's masked if no keys
                    updateApiKeyFieldVisibility()
                    logToScreen("API Key spinner: No keys available for selection.", Log.DEBUG)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                selectedApiKeyEntry = null
                binding.etApiKey.setText("")
                isApiKeyShown = false // Ensure it's masked
                updateApiKeyFieldVisibility()
                logToScreen("API Key selection cleared.", Log.DEBUG)
            }
        }

        // Toggling needs a selected entry; without one, the click forces the key back to masked
        // and stops.
        binding.btnShowApiKey.setOnClickListener {
            val selectedKeyId = selectedApiKeyEntry?.id
            if (selectedKeyId == null) {
                Toast.makeText(this, "Please select an API key first", Toast.LENGTH_SHORT).show()
                isApiKeyShown = false // Ensure it's masked
                updateApiKeyFieldVisibility()
                return@setOnClickListener
            }

            // Toggle visibility
            isApiKeyShown = !isApiKeyShown
            updateApiKeyFieldVisibility()

            // Log the action
            if (isApiKeyShown) {
                logToScreen("API Key displayed for ID: $selectedKeyId", Log.DEBUG)
            } else {
                logToScreen("API Key masked for ID: $selectedKeyId", Log.DEBUG)
            }
        }

        binding.btnSaveNewApiKey.setOnClickListener {
            val keyValue = binding.etApiKey.text.toString().trim()
            if (keyValue.isEmpty()) { Toast.makeText(this, "API key cannot be empty.", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            val selectedId = selectedApiKeyEntry?.id
            // The fallback id differs from subsystemName: "WDA" becomes "DEFAULT", and any other
            // name becomes "WDA".
            val defaultId = if (subsystemName != "WDA") "WDA" else "DEFAULT"
            // A selected id that is no longer in loadedApiKeys is treated like no selection. For
            // example, with no selection and subsystemName "WDA", the key is saved under
            // "DEFAULT"; with a listed selection "X", "X" is overwritten.
            val operationKeyId = if (selectedId == null || loadedApiKeys.none { it.id == selectedId }) defaultId else selectedId.toString()
            apiKeyManager.addOrUpdateKey(operationKeyId, keyValue)
            // Reloads the spinner after the write so loadedApiKeys reflects the saved key.
            loadKeysIntoSpinner(operationKeyId)
            logToScreen("API Key '$operationKeyId' saved/updated.", Log.INFO)
            Toast.makeText(this, "API Key '$operationKeyId' saved.", Toast.LENGTH_SHORT).show()
        }

        binding.btnDeleteApiKey.setOnClickListener {
            val selectedId = selectedApiKeyEntry?.id

            if (selectedId == null){ Toast.makeText(this, "Please select a key to delete.", Toast.LENGTH_SHORT).show(); return@setOnClickListener }

            val deleted = apiKeyManager.deleteKey(selectedId)
            if (deleted) {
                // After a delete, the spinner is reloaded with subsystemName rather than the
                // deleted id.
                loadKeysIntoSpinner(subsystemName)
                logToScreen("API Key '$selectedId' deleted.", Log.INFO)
                Toast.makeText(this, "API Key '$selectedId' deleted.", Toast.LENGTH_SHORT).show()
            } else {
                logToScreen("Failed to delete API Key '$selectedId' or key not found.", Log.WARN)
                Toast.makeText(this, "Failed to delete API Key '$selectedId'.", Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnLoadMetOfficeOrders.setOnClickListener {
            val apiKeyString = binding.etApiKey.text.toString().trim()
            if (apiKeyString.isEmpty()) {
                Toast.makeText(this, "Please enter or select an API Key first.", Toast.LENGTH_SHORT).show()
                logToScreen("Load Met Office Orders: API Key is missing.", Log.WARN)
                return@setOnClickListener
            }
            // Takes the key from the text field, so a typed key that was never saved can still
            // load orders.
            loadMetOfficeOrders(apiKeyString)
        }

        binding.btnClearCache.setOnClickListener {
            // Stops running UKMO work before clearing the state it would write to.
            coroutineContext_UKMO.cancelChildren()
            uiCoroutineScope.cancel()
            // A cancelled scope cannot start new coroutines, so a fresh Job on the main dispatcher
            // replaces it.
            uiCoroutineScope = CoroutineScope(Job() + Dispatchers.Main)

            ukmoDetailsCache.clear()
            ukmoOrdersWithDetails = emptyList()
            currentOrderDetail = null
            currentOrderDetailId = null

            binding.tvUkmoDetails.text = "Cache cleared. Load data to see details."
            binding.tvDownloadedFilesLog.text = ""
            // Keeps the button usable, since clearing can be repeated.
            binding.btnClearCache.isEnabled = true

            logToScreen("UKMO details cache cleared.", Log.INFO)
            Toast.makeText(this, "UKMO cache cleared.", Toast.LENGTH_SHORT).show()
        }

        binding.btnDownloadUKMOData.setOnClickListener {
            val selectedOrder = currentOrderDetail
            val selectedFileId = currentOrderDetailId

            // Both an order detail and a non-empty file id are required; either one missing leads
            // to the warning branch.
            if (selectedOrder != null && !selectedFileId.isNullOrEmpty()) {
                // Unlike loading orders, this reads the key from the selected entry, so text typed
                // into the field but not saved is not used here.
                val apiKey = selectedApiKeyEntry?.key
                if (apiKey.isNullOrEmpty()) {
                    Toast.makeText(this, "API Key is missing for UKMO.", Toast.LENGTH_SHORT).show()
                    logToScreen("UKMO Download: API Key is missing.", Log.ERROR)
                    return@setOnClickListener
                }
                // Download the selected file
                downloadSelectedFileToDefaultLocation(apiKey, selectedFileId)
            } else {
                Toast.makeText(this, "No UKMO order or file ID selected.", Toast.LENGTH_SHORT).show()
                logToScreen("UKMO Download: No order or file ID selected.", Log.WARN)
            }
        }
    }
}

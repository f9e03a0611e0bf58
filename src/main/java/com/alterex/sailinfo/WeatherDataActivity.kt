package com.alterex.sailinfo

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alterex.sailinfo.databinding.ActivityWeatherdataBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Activity for weather data downloads. Sets up the screen, manages the saved API keys
 * and writes timestamped messages to the log view.
 */
class WeatherDataActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWeatherdataBinding
    private lateinit var downloadProgressBar: ProgressBar
    private lateinit var progressTextView: TextView // TextView for progress updates
    private var loadedApiKeys = mutableListOf<ApiKeyManager.ApiKeyEntry>()
    private var selectedApiKeyEntry: ApiKeyManager.ApiKeyEntry? = null
    private var isApiKeyShown: Boolean = false
    private var totalDownloadTasks = 0
    // Met Office order ids offered for selection
    private var metOfficeOrderIds: List<String> = mutableListOf()
    private var selectedMetOfficeOrderId: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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

        initializeMetOfficeOrdersSpinner()
        // Set up the Spinner
        binding.spnrApiKeys.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // With no saved keys, the spinner holds only the "No Keys Saved" placeholder at
                // position 0. That position has no matching entry, so this check sends it to the
                // clearing branch.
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
            binding.tvLogOutput.text = ""
            // Logged after clearing, so the new log starts with this line.
            logToScreen("Log cleared.")
        }

        logToScreen("WeatherDataActivity initialized.", Log.INFO)
    }

    // Loads the saved keys and sets the initial UI state.
    private fun loadAndPopulateApiKeys() {
        loadedApiKeys = ApiKeyManager.loadApiKeys(this)
        updateApiKeySpinner() // Populate the spinner

        if (loadedApiKeys.isNotEmpty()) {
            // The fields are also filled directly below, so they hold the first key even before
            // the spinner reports a selection.
            binding.spnrApiKeys.setSelection(0) // Select the first key by default
            selectedApiKeyEntry = loadedApiKeys[0]
            binding.etApiKey.setText(selectedApiKeyEntry?.key ?: "")
            binding.etUsername.setText(selectedApiKeyEntry?.username ?: "")
            logToScreen("Loaded ${loadedApiKeys.size} API keys. Selected: ${selectedApiKeyEntry?.id}", Log.INFO)
        } else {
            binding.etApiKey.setText("")
            binding.etUsername.setText("")
            selectedApiKeyEntry = null
            // The masked state is only reset when no keys are loaded.
            isApiKeyShown = false // Ensure key field is hidden by default
            updateApiKeyFieldVisibility() // Update UI based on this state
            logToScreen("No API keys loaded.", Log.INFO)
        }
    }

    // Updates the UI elements related to API key visibility
    private fun updateApiKeyFieldVisibility() {
        if (isApiKeyShown) {
            // Only the variation changes: a visible-password field shows the key in plain text,
            // and a password field masks it.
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

    private fun updateApiKeySpinner() {
        // Display items follow the order of loadedApiKeys, so a spinner position is also an index
        // into that list.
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

    private fun logToScreen(message: String, logLevel: Int = Log.DEBUG, tag: String = "WeatherDataActivity") {
        // Only the on-screen copy gets the timestamp, for example "14:03:07.250: Log cleared.";
        // Logcat gets the bare message.
        val logMessage = "${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}: $message" // Use millis
        // Any level not listed falls back to debug.
        when (logLevel) {
            Log.VERBOSE -> Log.v(tag, message)
            Log.DEBUG -> Log.d(tag, message)
            Log.INFO -> Log.i(tag, message)
            Log.WARN -> Log.w(tag, message)
            Log.ERROR -> Log.e(tag, message)
            Log.ASSERT -> Log.wtf(tag, message)
            else -> Log.d(tag, message)
        }
        // The text view is only touched on the UI thread, so callers on other threads can log
        // safely.
        runOnUiThread {
            binding.tvLogOutput.append("$logMessage\n")
            // Posted so the scroll runs after the new line is laid out; scrolling straight away
            // could stop one line short.
            binding.svLogOutput.post { binding.svLogOutput.fullScroll(View.FOCUS_DOWN) }
        }
    }
}

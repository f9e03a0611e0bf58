package com.alterex.sailinfo

import android.util.Log
import android.widget.Toast

// Downloads and processes an order, reporting any failure on screen and in a toast.
suspend fun WeatherDataActivity.downloadOrderAndReport(currentOrderId: String, currentApiKey: String) {

    // Failures are logged and shown in a toast but not rethrown, so the caller continues as if the
    // call had returned.
    try {
        logToScreen("Calling downloadAndProcessOrder for Order ID: $currentOrderId", Log.DEBUG)
        downloadAndProcessOrder(currentOrderId, currentApiKey)

    } catch (e: Exception) {
        logToScreen("Exception during downloadAndProcessOrder: ${e.message}", Log.ERROR)
        e.printStackTrace()
        Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

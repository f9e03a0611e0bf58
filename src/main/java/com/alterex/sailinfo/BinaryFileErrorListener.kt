package com.alterex.sailinfo

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Error Listener for a BinaryFileRequest. Calls resumeWith and passes null if an error
 * occurs.
 */
class BinaryFileErrorListener(private val continuation: CancellableContinuation<ByteArray?>) : Response.ErrorListener {
    /**
     * Failures are turned into a null result rather than an exception, so the awaiting code sees a
     * missing file and keeps going.
     */
    override fun onErrorResponse(error: VolleyError) {
        Log.e("WeatherDataActivity", "Volley error downloading binary file: ${error.message}", error)
        var errorMsg = "Error downloading file."
        error.networkResponse?.let { response ->
            errorMsg += " Status: ${response.statusCode}"
            try {
                // The body is decoded as UTF-8 only for logging. It may be an HTML page or binary
                // noise.
                val errorResponseBody = String(response.data, Charsets.UTF_8)
                // Log for debugging, could be large if it's an HTML error page
                Log.e("WeatherDataActivity", "Binary Download Error Response Body: $errorResponseBody")
            } catch (e: Exception) {
                Log.e("WeatherDataActivity", "Error reading binary download error response body", e)
            }
        }
        // The active check avoids resuming after the coroutine was cancelled.
        if (continuation.isActive) {
            continuation.resume(null) // Resolve with null to indicate failure for this file
        }
    }
}

/*
 * Turns a Volley failure of the file-ID fetch into an empty list, so the suspended caller resumes
 * normally instead of catching an exception. It logs the error, the HTTP status and the response
 * body first, then resumes the continuation.
 */
package com.alterex.sailinfo

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Error listener for File ID parser request and handling errors.
 */
class FileIdsErrorListener(private val continuation: CancellableContinuation<List<String>>)
    : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Log.e("WeatherDataActivity", "Volley error fetching file IDs: ${error.message}", error)
        var errorMsg = "Error fetching file list."
        error.networkResponse?.let { response ->
            errorMsg += " Status: ${response.statusCode}"
            try {
                val errorResponseBody = String(response.data, Charsets.UTF_8)
                Log.e("WeatherDataActivity", "File ID Error Response Body: $errorResponseBody")
            } catch (e: Exception) {
                Log.e("WeatherDataActivity", "Error reading file ID error response body", e)
            }
        }
        // Resumes only while the continuation is active, so nothing is resumed after the coroutine
        // is cancelled or already resumed.
        if (continuation.isActive) {
            continuation.resume(emptyList())
        }
    }
}

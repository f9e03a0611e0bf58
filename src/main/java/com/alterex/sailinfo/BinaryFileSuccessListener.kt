package com.alterex.sailinfo

import android.util.Log

import com.android.volley.Response

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Success Listener for a BinaryFileRequest. Calls resumeWith to continue the parent
 * function with the data returned by the Met Office API.
 */
class BinaryFileSuccessListener(private val continuation: CancellableContinuation<ByteArray?>)
    : Response.Listener<ByteArray> {
    /**
     * The bytes are handed on unchanged. An empty body still counts as success.
     */
    override fun onResponse(responseData: ByteArray) {
        Log.i("WeatherDataActivity", "Binary file downloaded successfully. Size: ${responseData.size} bytes.")
        // Resume only while active, because a continuation that is already cancelled or resumed
        // must not be resumed again.
        if (continuation.isActive) {
            continuation.resume(responseData) // Pass the received ByteArray
        }
    }
}

package com.alterex.sailinfo

import android.util.Log

/**
 * Cancellation handler for the binary file download: cancels the Volley request
 * when the waiting coroutine is cancelled.
 */
class BinaryDownloadCancelHandler(private val byteArrayRequest: BinaryFileRequest)
    : (Throwable?) -> Unit {
    /**
     * Cancelling the Volley request stops its listeners from being delivered once no coroutine is
     * waiting.
     */
    override fun invoke(cause: Throwable?) {
        byteArrayRequest.cancel()
        Log.d("WeatherDataActivity", "Binary file download request cancelled due to coroutine cancellation.")
    }
}

package com.alterex.sailinfo

import android.util.Log

/**
 * Cancellation handler for the file ID fetch: cancels the Volley request
 * when the waiting coroutine is cancelled.
 */
class FileIdsCancelHandler(private val jsonObjectRequest: FileIdsRequest)
    : (Throwable?) -> Unit {
    /**
     * Cancelling the Volley request stops its listeners from being delivered once no coroutine is
     * waiting.
     */
    override fun invoke(cause: Throwable?) {
        jsonObjectRequest.cancel()
        Log.d("WeatherDataActivity", "File ID fetch request cancelled due to coroutine cancellation.")
    }
}

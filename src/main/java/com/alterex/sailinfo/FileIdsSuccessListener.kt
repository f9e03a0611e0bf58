/*
 * Parses an order-detail JSON response into the file IDs listed under orderDetails.files and
 * resumes the waiting coroutine with them. A missing level or a JSON parse error resumes with an
 * empty list instead, so callers see failure only as no files.
 */
package com.alterex.sailinfo

import android.util.Log

import com.android.volley.Response

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONException
import org.json.JSONObject

/**
 * Success listener for File ID parser request.
 */
class FileIdsSuccessListener(
    private val fileIds: MutableList<String>,
    private val continuation: CancellableContinuation<List<String>>
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        Log.d("WeatherDataActivity", "File IDs Response: $response")
        try {
            if (response.has("orderDetails")) {
                val orderDetails = response.getJSONObject("orderDetails")
                if (orderDetails.has("files")) {
                    val filesArray = orderDetails.getJSONArray("files")
                    // Entries without a fileId key are skipped, so the result can be shorter than
                    // the array; three entries with one lacking fileId give two IDs.
                    for (i in 0 until filesArray.length()) {
                        val fileObject = filesArray.getJSONObject(i)
                        if (fileObject.has("fileId")) {
                            // Appends to the caller's list, so IDs already in it are kept, and
                            // that same list is passed to resume.
                            fileIds.add(fileObject.getString("fileId"))
                        }
                    }
                    Log.i("WeatherDataActivity", "Successfully fetched ${fileIds.size} file IDs.")
                    if (continuation.isActive) {
                        continuation.resume(fileIds)
                    }
                } else {
                    Log.w("WeatherDataActivity", "'files' array not found in 'orderDetails'.")
                    if (continuation.isActive) {
                        continuation.resume(emptyList())
                    }
                }
            } else {
                Log.w("WeatherDataActivity", "'orderDetails' not found in response.")
                if (continuation.isActive) {
                    continuation.resume(emptyList())
                }
            }
        } catch (e: JSONException) {
            // Reached when a value has the wrong type, possibly after some IDs were added; the
            // coroutine still gets an empty list.
            Log.e("WeatherDataActivity", "Error parsing file IDs JSON: ${e.message}", e)
            if (continuation.isActive) {
                continuation.resume(emptyList())
            }
        }
    }
}

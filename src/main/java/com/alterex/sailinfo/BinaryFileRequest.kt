package com.alterex.sailinfo

import com.android.volley.Request
import com.android.volley.Response

/**
 * Custom Volley Request to get a file in binary format. Returns a ByteArray.
 * Used for downloading Met Office weather data.
 */
class BinaryFileRequest(
    downloadUrl: String,
    private val apiKey: String,
    listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener?
) : ByteArrayRequest(Request.Method.GET, downloadUrl, listener, errorListener) {

    /**
     * A new map replaces the base headers, so only these two are sent. The key goes with every
     * download request.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // Any content type is accepted because the body is raw file bytes.
        headers["accept"] = "*/*"
        headers["apikey"] = apiKey
        return headers
    }
}

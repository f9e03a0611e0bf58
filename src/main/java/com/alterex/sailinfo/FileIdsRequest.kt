/*
 * Builds a GET request that reads an order's details as JSON, with a null body and the API key
 * sent as a header.
 */
package com.alterex.sailinfo

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

/**
 * Custom Volley Request that supports API key authentication.
 */
class FileIdsRequest(
    orderDetailUrl: String,
    private val apiKey: String,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(Request.Method.GET, orderDetailUrl, null, listener, errorListener) {

    /**
     * Returns a fresh map, so only these two headers are sent in place of Volley's defaults.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["accept"] = "application/json"
        headers["apikey"] = apiKey
        return headers
    }
}

/*
 * Builds a GET request for the list of past orders as JSON, with no request body and the API key
 * sent in a header.
 */
package com.alterex.sailinfo

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

/**
 * Custom Volley Request to fetch a list of past orders.
 */
class MetOfficeOrdersRequest(
    apiUrl: String,
    private val apiKey: String,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    Request.Method.GET,
    apiUrl,
    null,
    listener,
    errorListener
) {
    /**
     * Returns a new map, so only the accept and apikey headers are sent.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["accept"] = "application/json"
        headers["apikey"] = apiKey
        return headers
    }
}

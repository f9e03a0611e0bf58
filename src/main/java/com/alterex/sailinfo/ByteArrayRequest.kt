/*
 * Fetches a URL through Volley and returns the raw response body as bytes. Volley passes the
 * network response to parseNetworkResponse. A success result is later handed to deliverResponse,
 * which forwards the bytes to the listener given at construction.
 */
package com.alterex.sailinfo

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser

open class ByteArrayRequest constructor(
    method: Int,
    url: String,
    private val listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener?) :
    Request<ByteArray>(method, url, errorListener) {

    /**
     * Adds no headers of its own and returns only those of the base request.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return super.getHeaders()
    }

    override fun deliverResponse(response: ByteArray) = listener.onResponse(response)

    /**
     * A null response or null body becomes an error rather than an empty array. Any exception
     * while parsing cache headers is also wrapped in an error.
     */
    protected override fun parseNetworkResponse( response: NetworkResponse?): Response<ByteArray> {
        return try {
            if (response?.data != null) {
                Response.success(
                    response.data,
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } else {
                Response.error(VolleyError("Network response data was null."))
            }
        } catch (e: Exception) {
            Response.error(VolleyError("Failed to parse network response for ByteArrayRequest", e))
        }
    }
}

/*
 * Small working replacement of the Met Office Weather DataHub endpoints the app calls
 * (https://data.hub.api.metoffice.gov.uk/atmospheric-models/1.0.0): it serves the orders in
 * [root], one folder per order holding its files, to callers whose `apikey` header is [apiKey].
 *   GET /orders                              -> {"orders":[{"orderId":..}]}
 *   GET /orders/{order}/latest               -> {"orderDetails":{"order":{..},"files":[{"fileId":..}]}}
 *   GET /orders/{order}/latest/{file}/data   -> the file's bytes
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder

class MetOfficeServer(private val root: File, private val apiKey: String) : HttpHandler {
    private val gson = Gson()

    fun start() = apply { LocalHttps.serve(HOST, this) }

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("apikey") != apiKey) {
            return LocalHttps.respond(exchange, 401, """{"httpCode":401,"httpMessage":"Unauthorized","moreInformation":"Invalid API key"}""")
        }
        val path = exchange.requestURI.rawPath.removePrefix(BASE).trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val order = path.getOrNull(1)?.let { File(root, it) }
        when {
            path == listOf("orders") ->
                LocalHttps.respond(exchange, 200, gson.toJson(mapOf("orders" to orders().map { mapOf("orderId" to it.name) })))
            order == null || !order.isDirectory || path.getOrNull(2) != "latest" -> notFound(exchange)
            // Each order here carries only its orderId and each file only its fileId, both taken
            // from folder and file names, with files sorted by name; the Met Office service also
            // gives further fields, such as each file's run time, which this stub leaves out.
            path.size == 3 -> LocalHttps.respond(exchange, 200, gson.toJson(mapOf("orderDetails" to mapOf(
                "order" to mapOf("orderId" to order.name),
                "files" to (order.listFiles() ?: emptyArray()).sortedBy { it.name }.map { mapOf("fileId" to it.name) }
            ))))
            path.size == 5 && path[4] == "data" -> {
                val file = File(order, path[3])
                when {
                    !file.exists() -> notFound(exchange)
                    !file.isFile -> LocalHttps.respond(exchange, 500, """{"httpCode":500,"httpMessage":"File not readable"}""")
                    else -> LocalHttps.respond(exchange, 200, file.readBytes(), "application/octet-stream")
                }
            }
            else -> notFound(exchange)
        }
    }

    private fun orders() = (root.listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }

    private fun notFound(exchange: HttpExchange) = LocalHttps.respond(exchange, 404, """{"httpCode":404,"httpMessage":"Not Found"}""")

    companion object {
        const val HOST = "data.hub.api.metoffice.gov.uk"
        const val BASE = "/atmospheric-models/1.0.0"
    }
}

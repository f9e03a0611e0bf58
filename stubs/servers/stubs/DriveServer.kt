/*
 * Small working replacement of the Google Drive v3 REST calls that DriveServiceHelper makes, reached
 * through the real Drive client at https://www.googleapis.com. It keeps folder and file records:
 *   GET  /drive/v3/files?q=...                    files.list; q of name / mimeType / 'id' in parents / trashed
 *   GET  /drive/v3/files/{id}                      files.get, with capabilities.canAddChildren
 *   POST /drive/v3/files                           files.create (metadata only, e.g. a folder)
 *   POST /upload/drive/v3/files?uploadType=resumable, then PUT the bytes: files.create with media
 * Requests need an "Authorization: Bearer" token.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

class DriveServer : HttpHandler {
    data class DriveFile(
        val id: String, val name: String, val mimeType: String, val parents: List<String>,
        val canAddChildren: Boolean = true, val content: ByteArray? = null, val trashed: Boolean = false,
    )

    val files = CopyOnWriteArrayList<DriveFile>()
    private val pendingUploads = HashMap<String, JsonObject>()
    private val ids = AtomicInteger()
    private val gson = Gson()

    fun start() = apply { LocalHttps.serve(HOST, this) }

    /** A folder made elsewhere, e.g. one this account may only read. */
    fun addFolder(name: String, canAddChildren: Boolean) =
        DriveFile(newId(), name, FOLDER, listOf("root"), canAddChildren).also { files += it }

    private fun newId() = "file${ids.incrementAndGet()}"

    override fun handle(exchange: HttpExchange) {
        // Any Bearer token passes; Drive itself checks the token.
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return error(exchange, 401, "Login Required")
        }
        val path = exchange.requestURI.rawPath
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // the Google client gzips request bodies
        val body = exchange.requestBody.let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }.readBytes()
        synchronized(this) {
            when {
                exchange.requestMethod == "GET" && path == "/drive/v3/files" -> list(exchange, query["q"])
                exchange.requestMethod == "GET" && path.startsWith("/drive/v3/files/") -> {
                    val file = files.firstOrNull { it.id == path.removePrefix("/drive/v3/files/") }
                        ?: return error(exchange, 404, "File not found: ${path.substringAfterLast('/')}")
                    // capabilities is added to every files.get reply whatever fields asks for,
                    // while Drive returns only the requested fields.
                    send(exchange, json(file).apply { add("capabilities", JsonObject().apply { addProperty("canAddChildren", file.canAddChildren) }) })
                }
                exchange.requestMethod == "POST" && path == "/drive/v3/files" -> created(exchange, metadata(body), null)
                exchange.requestMethod == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "resumable" -> {
                    val uploadId = "upload${ids.incrementAndGet()}"
                    pendingUploads[uploadId] = metadata(body)
                    exchange.responseHeaders.add("Location", "https://$HOST/upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId")
                    LocalHttps.respond(exchange, 200, "")
                }
                exchange.requestMethod == "PUT" && path == "/upload/drive/v3/files" -> {
                    val meta = pendingUploads.remove(query["upload_id"]) ?: return error(exchange, 404, "No such upload")
                    created(exchange, meta, body)
                }
                else -> error(exchange, 400, "Unsupported request ${exchange.requestMethod} $path")
            }
        }
    }

    private fun metadata(body: ByteArray) =
        if (body.isEmpty()) JsonObject() else gson.fromJson(String(body), JsonObject::class.java)

    private fun created(exchange: HttpExchange, meta: JsonObject, content: ByteArray?) {
        val parents = meta.getAsJsonArray("parents")?.map { it.asString } ?: listOf("root")
        if (files.any { it.id in parents && !it.canAddChildren }) {
            return error(exchange, 403, "The user does not have sufficient permissions for this file.")
        }
        val file = DriveFile(
            newId(), meta.get("name")?.asString ?: "Untitled",
            meta.get("mimeType")?.asString ?: "text/plain", parents, content = content
        )
        files += file
        send(exchange, json(file))
    }

    /** files.list: the clauses of q joined by "and". */
    private fun list(exchange: HttpExchange, q: String?) {
        val tests = mutableListOf<(DriveFile) -> Boolean>()
        var rest = q?.trim() ?: ""
        while (rest.isNotEmpty()) {
            // Only name =, mimeType =, 'id' in parents and trashed = clauses joined by "and" are
            // parsed here; "or", "not", contains and other fields give 400, though Drive's query
            // language accepts them.
            val m = CLAUSE.find(rest)?.takeIf { it.range.first == 0 } ?: return error(exchange, 400, "Invalid Value: $q")
            val (field, value, parent, trashed) = m.destructured
            val test: (DriveFile) -> Boolean = when {
                parent.isNotEmpty() -> unescape(parent).let { p -> { f: DriveFile -> p in f.parents } }
                trashed.isNotEmpty() -> { f: DriveFile -> f.trashed == trashed.toBoolean() }
                field == "name" -> unescape(value).let { v -> { f: DriveFile -> f.name == v } }
                field == "mimeType" -> unescape(value).let { v -> { f: DriveFile -> f.mimeType == v } }
                else -> return error(exchange, 400, "Invalid Value: $q")
            }
            tests += test
            rest = rest.substring(m.range.last + 1).trim().removePrefix("and").trim()
        }
        val found = files.filter { f -> tests.all { it(f) } }
        // Every match comes in one reply with no nextPageToken, while Drive pages files.list
        // results.
        send(exchange, JsonObject().apply { add("files", gson.toJsonTree(found.map { json(it) })) })
    }

    private fun json(f: DriveFile) = JsonObject().apply {
        addProperty("kind", "drive#file"); addProperty("id", f.id); addProperty("name", f.name)
        addProperty("mimeType", f.mimeType); add("parents", gson.toJsonTree(f.parents))
    }

    private fun send(exchange: HttpExchange, body: JsonObject) = LocalHttps.respond(exchange, 200, gson.toJson(body))

    private fun error(exchange: HttpExchange, code: Int, message: String) = LocalHttps.respond(
        exchange, code, """{"error":{"code":$code,"message":${gson.toJson(message)},"errors":[{"message":${gson.toJson(message)}}]}}"""
    )

    private fun unescape(s: String) = s.replace(Regex("""\\(.)"""), "$1")

    companion object {
        const val HOST = "www.googleapis.com"
        const val FOLDER = "application/vnd.google-apps.folder"
        private const val STR = """'((?:\\.|[^'\\])*)'"""
        private val CLAUSE = Regex("""(\w+)\s*=\s*$STR|$STR\s+in\s+parents|trashed\s*=\s*(true|false)""")
    }
}

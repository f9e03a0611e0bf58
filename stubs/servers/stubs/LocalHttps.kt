/*
 * Local HTTPS endpoint on 127.0.0.1:443 for the outside hosts the app calls: stubs/hosts maps their
 * names to this machine (-Djdk.net.hosts.file) and the trust store made by stubs/make-keystores.sh
 * trusts its certificate, so the app's own clients reach it unchanged. Each host's requests go to
 * its replacement server (MetOfficeServer, DriveServer). Port 443 needs root, as CI runs.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LocalHttps {
    private var server: HttpsServer? = null
    private val hosts = ConcurrentHashMap<String, HttpHandler>()

    @Synchronized
    fun serve(host: String, handler: HttpHandler) {
        hosts[host] = handler
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.tls.dir", "target/test-tls"), "server.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // Robolectric puts Conscrypt first among the providers; a JDK TLS server beside it fails, so
        // the server's TLS is Conscrypt's too.
        val tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider())
        tls.init(keyManagers.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 0)
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.createContext("/") { exchange ->
            val handler = hosts[exchange.requestHeaders.getFirst("Host")?.substringBefore(':')]
            if (handler == null) respond(exchange, 404, "unknown host") else handler.handle(exchange)
        }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-https").apply { isDaemon = true } }
        s.start()
        server = s
    }

    fun respond(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") =
        respond(exchange, status, body.toByteArray(), type)

    fun respond(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        // one request per connection: the JDK server can miss a request that arrives on a kept-alive
        // TLS connection while it finishes the previous one, and the client then waits for ever
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { if (body.isNotEmpty()) it.write(body) }
    }
}

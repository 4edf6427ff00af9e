// Stand-in for the tracker server, which can't be had here. It serves HTTPS on 127.0.0.1:443 (the app's
// tracker URL names no port; stubs/hosts points tracker.example at this machine) with the default
// SSLContext, whose key and trust store the pom sets to stubs/tracker.p12 (self-signed, tracker.example). GET /version
// answers {"download": ...} only when latestVersionCode is above the request's version_code, else
// {}; any other request is answered with baseUrl as plain text. Every request is kept in requests.
package com.lorvebex.casino.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

class TrackerStub(val baseUrl: String, val latestVersionCode: Int = 0) : AutoCloseable {

    val requests = CopyOnWriteArrayList<URI>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/") { exchange ->
            val uri = exchange.requestURI
            requests += uri
            val answer = if (uri.path == "/version") {
                val requested = Regex("version_code=(\\d+)").find(uri.query ?: "")?.groupValues?.get(1)?.toInt() ?: 0
                if (latestVersionCode > requested) """{"download":"https://tracker.example/app-$latestVersionCode.apk"}""" else "{}"
            } else {
                baseUrl
            }
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    override fun close() = server.stop(0)
}

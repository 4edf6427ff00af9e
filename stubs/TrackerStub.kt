// Stand-in for the tracker server, which can't be had here. It listens on 127.0.0.1:80 (the app's
// tracker URL names no port; stubs/hosts points tracker.example at this machine). GET /version
// answers {"download": ...} only when latestVersionCode is above the request's version_code, else
// {}; any other request is answered with baseUrl as plain text. Every request is kept in requests.
package com.lorvebex.casino.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class TrackerStub(var baseUrl: String, var latestVersionCode: Int = 0) : AutoCloseable {

    val requests = CopyOnWriteArrayList<URI>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0).apply {
        createContext("/") { exchange ->
            val uri = exchange.requestURI
            requests += uri
            val answer = if (uri.path == "/version") {
                val requested = Regex("version_code=(\\d+)").find(uri.query ?: "")?.groupValues?.get(1)?.toInt() ?: 0
                if (latestVersionCode > requested) """{"download":"http://tracker.example/app-$latestVersionCode.apk"}""" else "{}"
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

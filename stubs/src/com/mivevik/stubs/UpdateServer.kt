/*
 * Stand-in for the app's update server, which can't be reached here (see README.md): an HTTP server on 127.0.0.1
 * that serves version.json, security.json and any other file from the folder it is given, and answers 404 for
 * what that folder lacks.
 */
package com.mivevik.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path).canonicalFile
            val found = exchange.requestMethod == "GET" && file.isFile && file.path.startsWith(folder.canonicalPath)
            val bytes = if (found) file.readBytes() else "not found".toByteArray()
            exchange.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

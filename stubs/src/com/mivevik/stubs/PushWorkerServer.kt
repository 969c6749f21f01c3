/*
 * Stand-in for the push worker, an HTTP service that fans a new clip out over FCM to the user's other devices and
 * can't be reached here (see README.md): it listens on 127.0.0.1, takes the app's POST, refuses a missing Bearer
 * token or field, keeps each push and answers with the data message it would fan out. It sends nothing further.
 */
package com.mivevik.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class PushWorkerServer : AutoCloseable {
    class Push(val idToken: String, val data: Map<String, String>)

    val pushes = CopyOnWriteArrayList<Push>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
            val token = authorization.removePrefix("Bearer ").trim()
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = runCatching { JSONObject(body) }.getOrNull()
            val (code, answer) = when {
                exchange.requestMethod != "POST" -> 405 to JSONObject().put("error", "POST only")
                !authorization.startsWith("Bearer ") || token.isEmpty() -> 401 to JSONObject().put("error", "missing Bearer token")
                json == null || FIELDS.any { !json.has(it) } -> 400 to JSONObject().put("error", "fields required: $FIELDS")
                else -> {
                    val data = FIELDS.associateWith { json.getString(it) }
                    pushes += Push(token, data)
                    200 to JSONObject().put("data", JSONObject(data))
                }
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private companion object {
        val FIELDS = listOf("clipId", "encryptedContent", "senderDeviceId", "senderDeviceName")
    }
}

/*
 * Stand-in for the ad network's API, not the real service: a small HTTP server on 127.0.0.1 (the
 * JDK's com.sun.net.httpserver) for the tests and the example host app. It answers init, the offer
 * feed and notifications from what it is sent and from ad-network.json beside it, and keeps each
 * request it received so a run can read what the SDK sent.
 */
package com.elmelix.sdk.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class AdNetworkStub(port: Int = 0, dataFile: File = File("stubs/ad-network.json")) : AutoCloseable {

    data class Request(val path: String, val query: Map<String, String>, val body: String, val packageName: String?)

    val requests = CopyOnWriteArrayList<Request>()
    private val data = JSONObject(dataFile.readText())
    private val pending = ConcurrentHashMap<String, MutableList<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun requests(path: String) = requests.filter { it.path == path }

    /** Credits a user: a notification of the reward waits for the user's next notifications call. */
    fun credit(externalIdentifier: String, amount: Int) {
        pending.getOrPut(externalIdentifier) { CopyOnWriteArrayList() }
            .add("You earned $amount ${data.getString("currency")}")
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = exchange.requestBody.readBytes().decodeToString()
        requests.add(Request(path, query, body, exchange.requestHeaders.getFirst("X-Package-Name")))
        val (code, answer) = when {
            path == "/rest/v1/sdk/init" && exchange.requestMethod == "POST" -> init(JSONObject(body))
            path.startsWith("/rest/v1/sdk/feed/") -> feed(path.substringAfterLast('/'), query)
            path == "/rest/v1/sdk/notifications" -> notifications(query["external_identifier"].orEmpty())
            else -> 404 to "not found"
        }
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("status", "error").put("error", message)

    private fun init(sent: JSONObject): Pair<Int, Any> {
        val placement = data.getJSONObject("placements").optJSONObject(sent.optString("placement_id"))
            ?: return 404 to error("unknown placement ${sent.opt("placement_id")}")
        if (sent.optString("external_identifier").isEmpty()) return 400 to error("external_identifier missing")
        val uuid = sent.optString("device_uuid").ifEmpty { UUID.randomUUID().toString() }
        return 200 to JSONObject(placement.toString())
            .put("status", "success")
            .put("device", JSONObject().put("uuid", uuid))
    }

    private fun feed(slot: String, query: Map<String, String>): Pair<Int, Any> {
        val offers = data.getJSONObject("offers").optJSONArray(slot) ?: return 404 to error("unknown ad slot $slot")
        val tracking = (listOf("external_identifier") + (1..5).map { "custom_$it" })
            .filter { query.containsKey(it) }
            .joinToString("&") { it + "=" + URLEncoder.encode(query[it], "UTF-8") }
        val answer = JSONArray()
        for (i in 0 until offers.length()) {
            val offer = JSONObject(offers.getJSONObject(i).toString())
            answer.put(offer.put("tracking_link", offer.getString("link") + "?" + tracking))
        }
        return 200 to JSONObject().put("status", "success").put("offers", answer)
    }

    private fun notifications(externalIdentifier: String): Pair<Int, Any> {
        val messages = pending.remove(externalIdentifier).orEmpty()
        val answer = JSONArray()
        messages.forEach { answer.put(JSONObject().put("message", it)) }
        return 200 to JSONObject().put("status", "success").put("notifications", answer)
    }
}

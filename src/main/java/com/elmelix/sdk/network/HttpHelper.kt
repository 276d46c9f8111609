/*
 * Talks to the ad network's API: GET with URL-encoded query params, POST with a JSON body. Both send
 * the app's package name and return the response body, or null when the request fails.
 */
package com.elmelix.sdk.network

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Each call builds its URL from baseUrl and the path, so every request goes to whatever base was
 * set last.
 */
object HttpHelper {
    private const val TAG = "AyetSdk"

    /**
     * setBaseUrl trims every trailing slash, so a path starting with "/" joins with exactly one
     * slash: a base ending in "/x//" plus "/rest/v1/sdk/init" gives ".../x/rest/v1/sdk/init".
     */
    private var baseUrl = "https://api.vendor.example"
    /**
     * Stays null until setPackageName is called, and while it is null no X-Package-Name header is
     * sent.
     */
    private var packageName: String? = null

    fun setBaseUrl(url: String) {
        baseUrl = url.trimEnd('/')
    }

    fun setPackageName(name: String) {
        packageName = name
    }

    fun get(path: String, params: Map<String, String>): String? {
        // Keys and values are form-encoded as UTF-8, so "player@42" is sent as player%4042. An
        // empty map adds no "?" to the path.
        val query = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        return request("GET", if (query.isEmpty()) path else "$path?$query", null)
    }

    fun post(path: String, body: JSONObject): String? = request("POST", path, body.toString())

    private fun request(method: String, path: String, body: String?): String? = try {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            packageName?.let { connection.setRequestProperty("X-Package-Name", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // For a status of 400 or above the error stream is read, so callers get the server's
            // error body rather than null. If that stream is null, the result is null.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            stream?.bufferedReader()?.use { it.readText() }
        } finally {
            // Runs on every path, including when writing the body or reading the answer throws.
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e(TAG, "$method $path failed", e)
        null
    }
}

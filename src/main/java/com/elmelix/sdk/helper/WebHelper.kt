/*
 * What the SDK knows of the device's WebView: its default user agent, the user-agent client hints
 * worked out from it and android.os.Build, and whether its third-party storage is partitioned
 * (Chromium does so from version 115 on).
 */
package com.elmelix.sdk.helper

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import org.json.JSONArray
import org.json.JSONObject

object WebHelper {
    private const val PARTITIONED_FROM_CHROMIUM = 115

    private var webViewUserAgent: String? = null
    private var clientHints: JSONObject? = null
    private var partitioned = false

    fun ensureUserAgent(context: Context) {
        val agent = WebSettings.getDefaultUserAgent(context)
        if (agent != webViewUserAgent) {
            // A new WebView version: the hints are worked out again from its agent.
            webViewUserAgent = agent
            clientHints = null
        }
    }

    fun getWebViewUserAgent(): String? = webViewUserAgent

    fun ensureClientHints(context: Context, url: String) {
        if (clientHints != null) return
        val agent = webViewUserAgent ?: return
        val version = Regex("Chrome/([\\d.]+)").find(agent)?.groupValues?.get(1) ?: return
        val major = version.substringBefore('.')
        clientHints = JSONObject().apply {
            put("brands", JSONArray()
                .put(JSONObject().put("brand", "Chromium").put("version", major))
                .put(JSONObject().put("brand", "Android WebView").put("version", major)))
            put("fullVersion", version)
            put("mobile", agent.contains(" Mobile"))
            put("platform", "Android")
            put("platformVersion", Build.VERSION.RELEASE)
            put("model", Build.MODEL)
        }
        partitioned = major.toInt() >= PARTITIONED_FROM_CHROMIUM
    }

    fun getClientHints(): JSONObject? = clientHints

    fun isPartitioned(): Boolean = partitioned
}

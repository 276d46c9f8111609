/*
 * Runs the SDK init request: it throttles repeat calls, posts placement, user and device data to
 * the init endpoint, stores the parsed response, device UUID and init time on AyetSdk, and starts
 * notification polling when the response asks for keepalive.
 */
package com.elmelix.sdk

import android.util.Log

import com.elmelix.sdk.helper.DeviceInfoHelper
import com.elmelix.sdk.helper.WebHelper
import com.elmelix.sdk.model.SdkInitResponse
import com.elmelix.sdk.network.HttpHelper
import com.elmelix.sdk.utils.Logger

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

private const val TAG = "AyetSdk"

internal suspend fun performInit(force: Boolean) {
    delay(500)

    val now = System.currentTimeMillis()
    val timeSinceLastInit = now - AyetSdk.lastInitTime
    // Converted to milliseconds; for example, 5 minutes gives 5 * 60 * 1000 = 300000.
    val requiredInterval = AyetSdk.INIT_TIMEOUT_MINUTES * 60 * 1000L

    // A lastInitTime of 0 means no init has succeeded yet, so the first call always proceeds;
    // force skips the throttle entirely.
    if (!force && AyetSdk.lastInitTime > 0 && timeSinceLastInit < requiredInterval) {
        Logger.d(TAG, "init: skipping - last init was ${timeSinceLastInit / 1000} seconds ago")
        return
    }

    if (force) {
        Logger.d(TAG, "init: forced sync")
    }

    val context = AyetSdk.appContext ?: run {
        Log.w(TAG, "init: context missing")
        return
    }

    // Runs before the payload below reads getClientHints and the user agent.
    WebHelper.ensureClientHints(context, AyetSdk.offerwallBaseUrl)

    val placementId = AyetSdk.placementId
    val externalIdentifier = AyetSdk.externalIdentifier

    if (placementId == null || externalIdentifier.isNullOrEmpty()) {
        Log.w(TAG, "init: placementId or externalIdentifier missing")
        return
    }

    val deviceInfo = DeviceInfoHelper.collectDeviceInfo(context)

    // Optional fields (user agent, client hints, device UUID, age, gender) are left out when null
    // rather than sent as null.
    val clientData = JSONObject().apply {
        put("placement_id", placementId)
        put("external_identifier", externalIdentifier)
        put("is_partitioned", WebHelper.isPartitioned())

        WebHelper.getWebViewUserAgent()?.let { put("user_agent", it) }
        WebHelper.getClientHints()?.let { put("client_hints", it) }

        AyetSdk.deviceUuid?.let { put("device_uuid", it) }
        put("device_info", deviceInfo)

        AyetSdk.age?.let { put("age", it) }
        AyetSdk.gender?.let { put("gender", it.name) }
    }

    val responseBody = HttpHelper.post("/rest/v1/sdk/init", clientData)

    // A null body, an error status or a parse failure leaves initResponse and lastInitTime as they
    // were.
    if (responseBody != null) {
        try {
            val json = JSONObject(responseBody)
            val status = json.optString("status")

            if(status == "error") {
                Log.e(TAG, "SDK initialization failed: ${json.optString("error", "Unknown error")}")
                return
            }

            val parsed = SdkInitResponse.fromJson(json)
            AyetSdk.initResponse = parsed
            AyetSdk.deviceUuid = parsed.device.uuid
            // Uses now, taken before the request, so the interval counts from the start of this
            // attempt.
            AyetSdk.lastInitTime = now

            Logger.d(TAG, "init response: $parsed")
            Logger.d(TAG, "device UUID: ${AyetSdk.deviceUuid}")
            Logger.d(TAG, "Available adslots by type:")
            parsed.adslots.groupBy { it.type }.forEach { (type, list) ->
                Logger.d(TAG, "  $type: ${list.joinToString(", ") { "${it.name} (adslot ID: ${it.id})" }}")
            }

            // start polling here
            if (parsed.keepaliveDuration > 0 && parsed.keepaliveInterval > 0) {
                // Launched separately on AyetSdk.scope, so this function returns without waiting
                // for the notification check and polling.
                AyetSdk.scope.launch {
                    startNotificationPolling(parsed)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse init response", e)
        }
    }
}

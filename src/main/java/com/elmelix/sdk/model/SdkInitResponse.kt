/*
 * The init endpoint's answer: the placement's ad slots, the placeholders shown while the offerwall,
 * surveywall and reward status pages load, the device uuid and the keepalive polling settings.
 */
package com.elmelix.sdk.model

import org.json.JSONObject

data class SdkInitResponse(
    val adslots: List<AdSlot>,
    val placeholderOw: String?,
    val placeholderSw: String?,
    val placeholderRs: String?,
    val device: Device,
    val keepaliveDuration: Int,
    val keepaliveInterval: Int
) {
    /** type is "offerwall", "web_surveywall" or "offerwall_api". */
    data class AdSlot(val id: Int, val name: String, val type: String)

    data class Device(val uuid: String?)

    companion object {
        fun fromJson(json: JSONObject): SdkInitResponse {
            val slots = json.getJSONArray("adslots")
            return SdkInitResponse(
                adslots = (0 until slots.length()).map {
                    val slot = slots.getJSONObject(it)
                    AdSlot(slot.getInt("id"), slot.getString("name"), slot.getString("type"))
                },
                placeholderOw = json.optString("placeholder_ow", null),
                placeholderSw = json.optString("placeholder_sw", null),
                placeholderRs = json.optString("placeholder_rs", null),
                device = Device(json.optJSONObject("device")?.optString("uuid", null)),
                keepaliveDuration = json.optInt("keepalive_duration"),
                keepaliveInterval = json.optInt("keepalive_interval")
            )
        }
    }
}

/*
 * Fetches offers for an ad slot chosen by id and hands the JSON, or null, to the callback on the
 * main thread.
 */
package com.elmelix.sdk

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@JvmSynthetic
internal suspend fun fetchOffersForAdSlotId(adSlotId: Int, callback: (String?) -> Unit) {
    AyetSdk.initJob?.join()

    val adSlotConfig = AyetSdk.initResponse?.adslots?.firstOrNull { it.id == adSlotId }
    // A missing init response, no matching id, or a slot whose type is not offerwall_api all yield
    // null.
    if (adSlotConfig == null || adSlotConfig.type != "offerwall_api") {
        Log.w("AyetSdk", "getOffers: unknown android offerwall API adslot $adSlotId")
        withContext(Dispatchers.Main) { callback(null) }
        return
    }

    val offersJson = AyetSdk.fetchOffers(adSlotId)
    withContext(Dispatchers.Main) { callback(offersJson) }
}

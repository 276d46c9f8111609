/*
 * Fetches offers for an ad slot chosen by name and hands the JSON, or null, to the callback on the
 * main thread.
 */
package com.elmelix.sdk

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@JvmSynthetic
internal suspend fun fetchOffersForAdSlotName(adSlotName: String, callback: (String?) -> Unit) {
    AyetSdk.initJob?.join()

    // firstOrNull returns the first slot with this name, so when names repeat, the earliest listed
    // slot wins.
    val adSlotConfig = AyetSdk.initResponse?.adslots?.firstOrNull { it.name == adSlotName }
    if (adSlotConfig == null || adSlotConfig.type != "offerwall_api") {
        Log.w("AyetSdk", "getOffers: unknown android offerwall API adslot $adSlotName")
        withContext(Dispatchers.Main) { callback(null) }
        return
    }

    // fetchOffers needs the numeric id, so the matched slot's id is passed on.
    val offersJson = AyetSdk.fetchOffers(adSlotConfig.id)
    withContext(Dispatchers.Main) { callback(offersJson) }
}

/*
 * Waits for SDK initialization, finds the ad slot with the given name, and launches the offerwall
 * with its id only if its type is offerwall.
 */
package com.elmelix.sdk

import android.content.Context
import android.util.Log

suspend fun showOfferwallAdSlot(adSlotName: String, context: Context) {
    // block until the SDK has been initialized
    AyetSdk.initJob?.join()

    // NB. those might still be null in case SDK initialization failed
    val adSlots = AyetSdk.initResponse?.adslots
    // If names repeat, the first matching slot wins.
    val adSlot = adSlots?.find { it.name == adSlotName }

    // validate the adslot
    if (adSlot == null || adSlot.type != "offerwall") {
        Log.w("AyetSdk", "showOfferwall: unknown android offerwall adslot $adSlotName")
        return
    }

    // launch the offerwall
    AyetSdk.launchOfferwall(context, adSlot.id)
}

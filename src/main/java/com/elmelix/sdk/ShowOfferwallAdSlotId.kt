/*
 * Waits for any running init job, then opens the offerwall only if the init response lists this
 * adslot with type offerwall.
 */
package com.elmelix.sdk

import android.content.Context
import android.util.Log

private const val TAG = "AyetSdk"

internal suspend fun showOfferwallAdSlotId(adSlotId: Int, context: Context) {
    AyetSdk.initJob?.join()

    val adslot = AyetSdk.initResponse?.adslots?.find { it.id == adSlotId }
    if (adslot == null || adslot.type != "offerwall") {
        Log.w(TAG, "showOfferwall: unknown android offerwall adslot $adSlotId")
        return
    }
    AyetSdk.launchOfferwall(context, adSlotId)
}

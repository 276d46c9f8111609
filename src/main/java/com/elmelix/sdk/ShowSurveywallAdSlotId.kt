/*
 * Waits for SDK initialization, then opens the surveywall for a numeric slot id only if that id
 * exists with type web_surveywall.
 */
package com.elmelix.sdk

import android.content.Context
import android.util.Log

suspend fun showSurveywallAdSlotId(adSlotId: Int, context: Context) {
    // block until the SDK has been initialized
    AyetSdk.initJob?.join()

    // NB. this might still be null in case SDK initialization failed
    val adSlots = AyetSdk.initResponse?.adslots
    val adSlot = adSlots?.find { it.id == adSlotId }

    // validate the adslot
    if (adSlot == null || adSlot.type != "web_surveywall") {
        Log.w("AyetSdk", "showSurveywall: unknown android surveywall adslot $adSlotId")
        return
    }

    // Passes the caller's id, already confirmed equal to the matched slot's id.
    AyetSdk.launchSurveywall(context, adSlotId)
}

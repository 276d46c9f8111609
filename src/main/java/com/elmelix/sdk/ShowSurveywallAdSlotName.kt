/*
 * Waits for SDK initialization, resolves a surveywall slot name to its numeric id, and launches it
 * only for type web_surveywall.
 */
package com.elmelix.sdk

import android.content.Context
import android.util.Log

suspend fun showSurveywallAdSlotName(adSlotName: String, context: Context) {
    // block until the SDK has been initialized
    AyetSdk.initJob?.join()

    // NB. those might still be null in case SDK initialization failed
    val adSlots = AyetSdk.initResponse?.adslots
    val adSlot = adSlots?.find { it.name == adSlotName }

    // validate the adslot
    if (adSlot == null || adSlot.type != "web_surveywall") {
        // A missing init response, an unknown name and a wrong slot type all end up here.
        Log.w("AyetSdk", "showSurveywall: unknown android surveywall adslot $adSlotName")
        return
    }

    AyetSdk.launchSurveywall(context, adSlot.id)
}

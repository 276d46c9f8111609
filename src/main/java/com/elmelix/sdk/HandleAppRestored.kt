/*
 * Clears the offer-click flag on every restore. Only a restore that follows a click under
 * partitioned storage schedules a new init and waits for it before reloading.
 */
package com.elmelix.sdk

import android.app.Activity

import com.elmelix.sdk.helper.WebHelper
import com.elmelix.sdk.ui.WebViewActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@JvmSynthetic
internal suspend fun handleAppRestored(activity: Activity) {
    // After an offer click with partitioned web storage, re-initialise the SDK and
    // reload the offerwall content if the restored activity is the offerwall.
    if (WebHelper.isPartitioned() && AyetSdk.hasClickedOffer) {
        AyetSdk.hasClickedOffer = false
        AyetSdk.scheduleInit(true)
        AyetSdk.initJob?.join()
        (activity as? WebViewActivity)?.apply {
            // The reload runs on the main thread. The safe cast skips it when the restored
            // activity is not a WebViewActivity.
            withContext(Dispatchers.Main) {
                reloadContent()
            }
        }
    } else {
        AyetSdk.hasClickedOffer = false
    }
}

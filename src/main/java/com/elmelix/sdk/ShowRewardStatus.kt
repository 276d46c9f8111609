/*
 * Waits for SDK initialization, then opens reward status without checking whether it succeeded.
 */
package com.elmelix.sdk

import android.content.Context

suspend fun showRewardStatus(context: Context) {
    // block until the SDK has been initialized
    AyetSdk.initJob?.join()
    AyetSdk.launchRewardStatus(context)
}

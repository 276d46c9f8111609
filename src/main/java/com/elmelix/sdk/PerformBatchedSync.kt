/*
 * Waits AyetSdk.SYNC_DELAY_MS, then schedules an init that bypasses the interval throttle.
 */
package com.elmelix.sdk

import kotlinx.coroutines.delay

internal suspend fun performBatchedSync() {
    delay(AyetSdk.SYNC_DELAY_MS)
    AyetSdk.scheduleInit(true)
}

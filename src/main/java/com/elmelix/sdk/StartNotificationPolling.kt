/*
 * Runs one notification check for the external identifier, then starts polling with the keepalive
 * duration and interval from the init response.
 */
package com.elmelix.sdk

import com.elmelix.sdk.model.SdkInitResponse

internal suspend fun startNotificationPolling(parsed: SdkInitResponse) {
    AyetSdk.notificationManager.checkForNotifications(
        AyetSdk.externalIdentifier
    )

    AyetSdk.notificationManager.startPolling(
        AyetSdk.externalIdentifier,
        parsed.keepaliveDuration,
        parsed.keepaliveInterval
    )
}

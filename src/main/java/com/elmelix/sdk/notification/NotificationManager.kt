/*
 * Keepalive polling: asks the API for the user's pending notifications and shows each as a Toast,
 * repeating every interval seconds while the user's latest action (or the start of polling) is
 * less than duration seconds old.
 */
package com.elmelix.sdk.notification

import android.widget.Toast
import com.elmelix.sdk.AyetSdk
import com.elmelix.sdk.network.HttpHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NotificationManager {
    /**
     * Polling runs on its own Default-dispatcher scope, which is separate from AyetSdk.scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private var pollJob: Job? = null

    /**
     * Written by recordInteraction on any thread and read by the polling coroutine. A value of 0
     * means there has been no interaction yet, so the start of polling counts instead.
     */
    @Volatile
    private var lastInteraction = 0L

    fun recordInteraction() {
        lastInteraction = System.currentTimeMillis()
    }

    suspend fun checkForNotifications(externalIdentifier: String?) {
        // With no identifier the check returns before any request is made.
        if (externalIdentifier.isNullOrEmpty()) return
        val body = HttpHelper.get(
            "/rest/v1/sdk/notifications",
            mapOf("external_identifier" to externalIdentifier)
        ) ?: return
        // A body that is not JSON, or that has no notifications array, ends the check without
        // showing a Toast.
        val notifications = runCatching { JSONObject(body).optJSONArray("notifications") }.getOrNull()
            ?: return
        val context = AyetSdk.appContext ?: return
        // Toasts are shown on the main thread, one per entry, in array order.
        withContext(Dispatchers.Main) {
            for (i in 0 until notifications.length()) {
                val message = notifications.getJSONObject(i).getString("message")
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun startPolling(externalIdentifier: String?, duration: Int, interval: Int) {
        // Cancelling the previous job keeps a single loop running when a later init starts polling
        // again.
        pollJob?.cancel()
        val started = System.currentTimeMillis()
        pollJob = scope.launch {
            while (true) {
                // The loop waits before each check, so the first poll comes one interval after the
                // start. The immediate check is made by the call before startPolling.
                delay(interval * 1000L)
                // Example: with duration 60 and interval 10 and no interaction, checks run at 10,
                // 20, 30, 40 and 50 s. At 60 s idle reaches 60000 ms and the loop ends. Each
                // recordInteraction pushes that end later.
                val idle = System.currentTimeMillis() - maxOf(lastInteraction, started)
                if (idle >= duration * 1000L) break
                checkForNotifications(externalIdentifier)
            }
        }
    }
}

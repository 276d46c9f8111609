/*
 * SDK debug output, only while debugEnabled is on: each line goes to android.util.Log and, where
 * one is set, to the host's log handler as (level, tag, message).
 */
package com.elmelix.sdk.utils

import android.util.Log

object Logger {
    var debugEnabled = false
    var logHandler: ((String, String, String) -> Unit)? = null

    fun d(tag: String, msg: String) {
        if (!debugEnabled) return
        Log.d(tag, msg)
        logHandler?.invoke("DEBUG", tag, msg)
    }
}

/*
 * The device's own values for the init payload: maker, model, OS version and API level, locale and
 * screen size in pixels.
 */
package com.elmelix.sdk.helper

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONObject

object DeviceInfoHelper {
    fun collectDeviceInfo(context: Context): JSONObject {
        val metrics = context.resources.displayMetrics
        return JSONObject().apply {
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("os_version", Build.VERSION.RELEASE)
            put("api_level", Build.VERSION.SDK_INT)
            put("locale", Locale.getDefault().toLanguageTag())
            put("screen_width", metrics.widthPixels)
            put("screen_height", metrics.heightPixels)
        }
    }
}

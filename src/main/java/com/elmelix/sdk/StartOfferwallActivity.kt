/*
 * Opens the offerwall WebViewActivity with the given link and HTML, adding the web view user agent
 * and the SDK's fullscreen setting.
 */
package com.elmelix.sdk

import android.content.Context

import com.elmelix.sdk.helper.WebHelper
import com.elmelix.sdk.ui.WebViewActivity

@JvmSynthetic
internal suspend fun startOfferwallActivity(context: Context, link: String, html: String) {
    WebViewActivity.start(
        context,
        link,
        WebHelper.getWebViewUserAgent(),
        html,
        AyetSdk.isFullscreenMode
    )
}

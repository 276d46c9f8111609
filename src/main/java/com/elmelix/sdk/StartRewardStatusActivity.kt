/*
 * Opens WebViewActivity on the given URI with the WebView user agent, the placeholder and
 * AyetSdk's fullscreen setting.
 */
package com.elmelix.sdk

import android.content.Context

import com.elmelix.sdk.helper.WebHelper
import com.elmelix.sdk.ui.WebViewActivity

internal fun startRewardStatusActivity(context: Context, uri: String, placeholder: String) {
    WebViewActivity.start(
        context,
        uri,
        WebHelper.getWebViewUserAgent(),
        placeholder,
        AyetSdk.isFullscreenMode
    )
}

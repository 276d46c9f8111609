/*
 * Builds WebViewActivity from the intent the SDK starts, then checks the URL loaded, user agent,
 * placeholder overlay, fullscreen and link handling. It also checks what resuming after an offer
 * tap does with partitioned storage (Chromium 120) and without it (Chromium 110).
 */
package com.elmelix.sdk

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.elmelix.sdk.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebSettings

class WebViewActivityTest : SdkTestBase() {

    /**
     * Its host differs from the page's, so the client treats it as an offer tap.
     */
    private val offer = "https://track.vendor.example/click/501"

    /** Opens the offerwall from the SDK. */
    private fun open(): ActivityController<WebViewActivity> {
        initSdk()
        AyetSdk.showOfferwall(app, 11)
        // setup takes the activity from onCreate through onResume with the intent the SDK started.
        return Robolectric.buildActivity(WebViewActivity::class.java, openedPage(app)).setup()
    }

    /** Opens the offerwall and taps an offer in it: the click is recorded and the offer leaves the app. */
    private fun openAndTapOffer(): ActivityController<WebViewActivity> {
        val controller = open()
        val activity = controller.get()
        assertTrue(shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, offer))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(AyetSdk.hasClickedOffer)
        // Moves the page to about:blank, so a later reload of the offer URL shows up in
        // lastLoadedUrl.
        activity.webView.loadUrl("about:blank")
        return controller
    }

    @Test
    fun thePageLoadsItsUrlWithTheUserAgentPlaceholderAndFullscreen() {
        AyetSdk.setFullscreenMode(true)
        val activity = open().get()
        val web = shadowOf(activity.webView)
        assertEquals(activity.intent.getStringExtra(WebViewActivity.EXTRA_URL), web.lastLoadedUrl)
        assertEquals(agent(120), activity.webView.settings.userAgentString)
        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // Child 1 of the FrameLayout is the placeholder WebView, added after the page.
        val placeholder = (activity.webView.parent as ViewGroup).getChildAt(1)
        assertTrue(shadowOf(placeholder as android.webkit.WebView).lastLoadDataWithBaseURL.data.contains("Loading offers"))
        assertEquals(View.VISIBLE, placeholder.visibility)
        // A link on the same host is not overridden, so it loads inside the WebView.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(activity.webView, web.lastLoadedUrl + "&page=2"))
        // Finishing the page load hides the overlay.
        web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
        assertEquals(View.GONE, placeholder.visibility)
    }

    @Test
    fun aResumeAfterAnOfferTapUnderPartitionedStorageReinitsAndReloads() {
        val controller = openAndTapOffer()
        // Resuming after the tap with partitioned storage runs a second init, reloads the starting
        // URL and clears the click flag.
        controller.pause().resume()
        val activity = controller.get()
        await { api.requests(INIT).size == 2 && shadowOf(activity.webView).lastLoadedUrl != "about:blank" }
        assertEquals(activity.intent.getStringExtra(WebViewActivity.EXTRA_URL), shadowOf(activity.webView).lastLoadedUrl)
        assertFalse(AyetSdk.hasClickedOffer)
    }

    @Test
    fun aResumeAfterAnOfferTapWithoutPartitioningOnlyClearsTheFlag() {
        // 110 is below 115, so ensureClientHints marks storage as not partitioned.
        ShadowWebSettings.setDefaultUserAgent(agent(110))
        val controller = openAndTapOffer()
        controller.pause().resume()
        await { !AyetSdk.hasClickedOffer }
        // Leaves time for any re-init, past the 500 ms delay in performInit, before checking that
        // none happened and the page was not reloaded.
        idleFor(1_000)
        assertEquals(1, api.requests(INIT).size)
        assertEquals("about:blank", shadowOf(controller.get().webView).lastLoadedUrl)
    }
}

/*
 * The SDK's page: a WebView that loads the offerwall, surveywall or reward status URL with the given
 * user agent, covered by the placeholder HTML until the page has loaded. A link that leaves the
 * page's host is an offer tap: it records the click and opens outside the app.
 */
package com.elmelix.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.elmelix.sdk.AyetSdk

class WebViewActivity : Activity() {

    /**
     * Internal, so code in this module, such as the tests, can reach its client. It is assigned in
     * onCreate before any use.
     */
    internal lateinit var webView: WebView
    /**
     * Kept so that reloadContent loads the starting URL again after the page has moved on.
     */
    private lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before any content view is set, so the extra is read
        // first.
        val fullscreen = intent.getBooleanExtra(EXTRA_FULLSCREEN, false)
        if (fullscreen) requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        url = intent.getStringExtra(EXTRA_URL).orEmpty()
        // Host of the starting URL. Links to this host stay inside the WebView. A missing URL
        // gives "" and a null host.
        val host = Uri.parse(url).host

        // A second WebView laid over the page to show the placeholder HTML. It keeps the default
        // client, so only the page's own onPageFinished hides it.
        val placeholder = WebView(this)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            intent.getStringExtra(EXTRA_USER_AGENT)?.let { settings.userAgentString = it }
            webViewClient = object : WebViewClient() {
                @Suppress("OVERRIDE_DEPRECATION") // the WebResourceRequest variant calls it on every API level
                override fun shouldOverrideUrlLoading(view: WebView, link: String): Boolean {
                    // Same host: returning false lets the WebView load the link itself, as with
                    // the test's "&page=2" link.
                    if (Uri.parse(link).host == host) return false
                    // Any other host counts as an offer tap. The click is recorded
                    // (hasClickedOffer becomes true) before the link goes to another app, and
                    // returning true stops the WebView from loading it.
                    AyetSdk.recordOfferClick()
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    return true
                }

                override fun onPageFinished(view: WebView, loaded: String) {
                    // Runs after any page finishes, including same-host navigations, so the
                    // overlay stays hidden from then on.
                    placeholder.visibility = View.GONE
                }
            }
        }
        val html = intent.getStringExtra(EXTRA_PLACEHOLDER).orEmpty()
        // With no placeholder HTML the overlay is hidden at once rather than covering the page
        // with an empty view.
        if (html.isEmpty()) {
            placeholder.visibility = View.GONE
        } else {
            placeholder.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        }
        // Because it is added second, the placeholder is child 1 and draws above the page.
        setContentView(FrameLayout(this).apply {
            addView(webView)
            addView(placeholder)
        })
        // The flags hide the status and navigation bars. Immersive sticky lets them show briefly
        // after a swipe.
        if (fullscreen) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Loaded last, after the client and user agent are set, so the first load already uses
        // both.
        webView.loadUrl(url)
    }

    /**
     * Loads the starting URL, not the page currently shown.
     */
    fun reloadContent() {
        webView.loadUrl(url)
    }

    companion object {
        const val EXTRA_URL = "com.elmelix.sdk.URL"
        const val EXTRA_USER_AGENT = "com.elmelix.sdk.USER_AGENT"
        const val EXTRA_PLACEHOLDER = "com.elmelix.sdk.PLACEHOLDER"
        const val EXTRA_FULLSCREEN = "com.elmelix.sdk.FULLSCREEN"

        /**
         * userAgent may be null, in which case onCreate keeps the WebView's default agent.
         */
        fun start(context: Context, url: String, userAgent: String?, placeholder: String, fullscreen: Boolean) {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_USER_AGENT, userAgent)
                .putExtra(EXTRA_PLACEHOLDER, placeholder)
                .putExtra(EXTRA_FULLSCREEN, fullscreen)
            // A context that is not an Activity, such as the Application, needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

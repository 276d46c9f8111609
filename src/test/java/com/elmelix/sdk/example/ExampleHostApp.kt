/*
 * Example host app, run under Robolectric as its Android host: mvn -B test -Dtest=ExampleHostApp
 * It starts the ad network stand-in, points the SDK at it and prints what the SDK hands back.
 */
package com.elmelix.sdk.example

import com.elmelix.sdk.AyetSdk
import com.elmelix.sdk.await
import com.elmelix.sdk.openedPage
import com.elmelix.sdk.stub.AdNetworkStub
import com.elmelix.sdk.ui.WebViewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The stub is closed by use when the block ends, even if a step throws, so its local
        // server is stopped after the run.
        AdNetworkStub().use { api ->
            AyetSdk.setBaseUrl(api.url)
            AyetSdk.setOfferwallBaseUrl(api.url)
            AyetSdk.setSurveywallBaseUrl(api.url)
            AyetSdk.setRewardStatusBaseUrl(api.url)
            AyetSdk.setDebug(true)
            // Log messages from the SDK go to standard output together with their level and tag.
            AyetSdk.setLogHandler { level, tag, message -> println("[$level] $tag: $message") }

            AyetSdk.init(app, 1001, "player-7")
            AyetSdk.setTrackingCustom1("spring_campaign")

            var offers: String? = null
            // A null result is mapped to "none", so offers becomes non-null in either case and the
            // await condition below can be met.
            AyetSdk.getOffers("offer_feed") { offers = it ?: "none" }
            await { offers != null }
            println("offers: $offers")

            // Each show call is followed at once by its own openedPage read, and the URL extra of
            // that intent is printed before the next page is opened.
            AyetSdk.showOfferwall(app, "main_offerwall")
            println("offerwall: " + openedPage(app).getStringExtra(WebViewActivity.EXTRA_URL))
            AyetSdk.showSurveywall(app, "surveys")
            println("surveywall: " + openedPage(app).getStringExtra(WebViewActivity.EXTRA_URL))
            AyetSdk.showRewardStatus(app)
            println("reward status: " + openedPage(app).getStringExtra(WebViewActivity.EXTRA_URL))
        }
    }
}

/*
 * Checks that showOfferwall, showSurveywall and showRewardStatus open WebViewActivity with the
 * expected URL, user agent, placeholder text and fullscreen extra. A slot of the wrong type or an
 * unknown name opens nothing and logs a warning.
 */
package com.elmelix.sdk

import com.elmelix.sdk.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PagesTest : SdkTestBase() {

    @Before
    fun initialise() {
        initSdk()
        // Fullscreen is turned on for every test, so assertOpens can require a fullscreen extra of
        // true.
        AyetSdk.setFullscreenMode(true)
    }

    private fun assertOpens(url: String, placeholder: String, show: () -> Unit) {
        show()
        // openedPage runs the main looper until the show call has started an activity.
        val page = openedPage(app)
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(url, page.getStringExtra(WebViewActivity.EXTRA_URL))
        assertEquals(agent(120), page.getStringExtra(WebViewActivity.EXTRA_USER_AGENT))
        // Only a fragment is matched, so the placeholder HTML from the init answer may surround
        // the text.
        assertTrue(page.getStringExtra(WebViewActivity.EXTRA_PLACEHOLDER)!!.contains(placeholder))
        assertTrue(page.getBooleanExtra(WebViewActivity.EXTRA_FULLSCREEN, false))
    }

    private fun assertOpensNothing(warning: String, show: () -> Unit) {
        show()
        awaitWarning(warning)
        // Waiting for the warning first means the show call has finished before the test checks
        // that no activity started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun offerwallOpensByIdAndNameOnlyForAnOfferwallSlot() {
        // "c&1" has to reach the URL as c%261, so custom values are encoded and cannot split the
        // query.
        AyetSdk.setTrackingCustom1("c&1")
        AyetSdk.setTrackingCustom2("c2")
        AyetSdk.setTrackingCustom3("c3")
        AyetSdk.setTrackingCustom4("c4")
        AyetSdk.setTrackingCustom5("c5")
        val url = "${api.url}/offers?adSlot=11&external_identifier=player%4042" +
            "&custom_1=c%261&custom_2=c2&custom_3=c3&custom_4=c4&custom_5=c5"
        assertOpens(url, "Loading offers") { AyetSdk.showOfferwall(app, 11) }
        assertOpens(url, "Loading offers") { AyetSdk.showOfferwall(app, "main_offerwall") }
        // Slot 12 exists but is a surveywall, and showOfferwallAdSlotId accepts only type
        // offerwall.
        assertOpensNothing("unknown android offerwall adslot 12") { AyetSdk.showOfferwall(app, 12) }
        assertOpensNothing("unknown android offerwall adslot nope") { AyetSdk.showOfferwall(app, "nope") }
    }

    @Test
    fun surveywallOpensByIdAndNameOnlyForASurveywallSlot() {
        val url = "${api.url}/surveys?adSlot=12&external_identifier=player%4042"
        assertOpens(url, "Loading surveys") { AyetSdk.showSurveywall(app, 12) }
        assertOpens(url, "Loading surveys") { AyetSdk.showSurveywall(app, "surveys") }
        // Slot 11 is the offerwall, so the surveywall refuses it in the same way.
        assertOpensNothing("unknown android surveywall adslot 11") { AyetSdk.showSurveywall(app, 11) }
        assertOpensNothing("unknown android surveywall adslot nope") { AyetSdk.showSurveywall(app, "nope") }
    }

    @Test
    fun rewardStatusOpensWithTheEncodedIdentifierAndThePlacement() {
        // The reward status URL uses externalIdentifier and placementId, with player@42 encoded as
        // player%4042.
        val url = "${api.url}/offers?externalIdentifier=player%4042&placementId=1001"
        assertOpens(url, "Loading rewards") { AyetSdk.showRewardStatus(app) }
    }
}

/*
 * Tests getOffers by adslot id and by name. Both give the same feed JSON array, whose tracking
 * links carry the encoded identifier and custom_1. Unknown and non-API slots, an error status and
 * a non-JSON body all give null.
 */
package com.elmelix.sdk

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OffersTest : SdkTestBase() {

    /**
     * Turns the callback API into a return value by running the main looper until the callback has
     * fired, even if it fired with null.
     */
    private fun offers(call: ((String?) -> Unit) -> Unit): String? {
        var answered = false
        var offers: String? = null
        call { offers = it; answered = true }
        await { answered }
        return offers
    }

    @Test
    fun offersByIdAndByNameComeAsTheFeedsJsonArray() {
        initSdk()
        AyetSdk.setTrackingCustom1("spring")
        val byId = offers { AyetSdk.getOffers(13, it) }
        val first = JSONArray(byId).getJSONObject(0)
        assertEquals(501, first.getInt("id"))
        assertTrue(first.getString("tracking_link")
            .startsWith("https://track.vendor.example/click/501?external_identifier=player%4042&custom_1=spring"))
        assertEquals(byId, offers { AyetSdk.getOffers("offer_feed", it) })
    }

    @Test
    fun offersAreNullForAnUnknownOrNonApiSlotAnErrorStatusOrABodyThatIsNotJson() {
        initSdk()
        // Slot 99 is unknown, and "main_offerwall" is not an API slot.
        assertNull(offers { AyetSdk.getOffers(99, it) })
        assertNull(offers { AyetSdk.getOffers("main_offerwall", it) })
        assertNull(offers { AyetSdk.getOffers(14, it) })
        // With the API base moved under /elsewhere, the feed answer gives null.
        AyetSdk.setBaseUrl("${api.url}/elsewhere")
        assertNull(offers { AyetSdk.getOffers(13, it) })
        // Only slot 14 and the moved slot 13 reached the network, so unknown and non-API slots are
        // refused before any request is made.
        assertEquals(listOf("/rest/v1/sdk/feed/14", "/elsewhere/rest/v1/sdk/feed/13"),
            api.requests.map { it.path }.filter { "/feed/" in it })
    }
}

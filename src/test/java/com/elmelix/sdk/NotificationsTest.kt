/*
 * Checks that a credit the stub holds for the user shows exactly one Toast after init with
 * placement 1002, and that polling stops once the keepalive duration has passed.
 */
package com.elmelix.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class NotificationsTest : SdkTestBase() {

    @Test
    fun aCreditedRewardIsShownOnceAndPollingEndsAfterTheKeepaliveDuration() {
        val checks = { api.requests("/rest/v1/sdk/notifications").size }
        api.credit(USER, 50)
        initSdk(placement = 1002)
        await { ShadowToast.shownToastCount() == 1 }
        assertEquals("You earned 50 coins", ShadowToast.getTextOfLatestToast())

        await { checks() >= 2 }
        // Lets the keepalive run out. After that, no new check may arrive during the next 1.5 s.
        idleFor(2_000)
        val last = checks()
        idleFor(1_500)
        assertEquals(last, checks())
        assertEquals(1, ShadowToast.shownToastCount())
    }
}

/*
 * Runs AyetSdk.init against the stub API and checks the posted payload and the stored answer. The
 * tests also cover the interval throttle, that an error status or an empty identifier stores
 * nothing, and that setting age and gender leads to a forced init. The last test checks that debug
 * lines reach the host's log handler only while debug is on.
 */
package com.elmelix.sdk

import android.os.Build
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InitTest : SdkTestBase() {

    @Test
    fun initPostsDeviceDataKeepsTheAnswerAndIsNotRepeatedWithinTheTimeout() {
        initSdk()
        val sent = api.requests(INIT).single()
        val body = JSONObject(sent.body)
        assertEquals(1001, body.getInt("placement_id"))
        assertEquals(USER, body.getString("external_identifier"))
        assertEquals(Build.MODEL, body.getJSONObject("device_info").getString("model"))
        // SdkTestBase sets agent(120), so the hints carry major version 120. Since 120 >= 115,
        // is_partitioned is true.
        assertEquals(agent(120), body.getString("user_agent"))
        val hints = body.getJSONObject("client_hints")
        assertEquals("120", hints.getJSONArray("brands").getJSONObject(0).getString("version"))
        assertEquals("Android", hints.getString("platform"))
        assertTrue(body.getBoolean("is_partitioned"))
        assertEquals(app.packageName, sent.packageName)
        // These slot ids are the stub's init answer for placement 1001.
        assertEquals(listOf(11, 12, 13, 14), AyetSdk.initResponse!!.adslots.map { it.id })
        assertNotNull(AyetSdk.deviceUuid)

        // A second init right after the first falls within INIT_TIMEOUT_MINUTES, so no new request
        // is made.
        initSdk()
        assertEquals(1, api.requests(INIT).size)
    }

    @Test
    fun errorStatusOrMissingIdentifierLeavesTheSdkUninitialised() {
        // The request is made but stores nothing, and lastInitTime stays 0.
        initSdk(placement = 9999)
        assertEquals(1, api.requests(INIT).size)
        assertNull(AyetSdk.initResponse)

        // Because lastInitTime is still 0, the throttle does not explain the unchanged count: the
        // empty identifier stops init before any request.
        initSdk(user = "")
        assertEquals(1, api.requests(INIT).size)
        assertNull(AyetSdk.initResponse)
    }

    @Test
    fun ageAndGenderSetTogetherMakeOneForcedInitCarryingBoth() {
        initSdk()
        AyetSdk.setAge(30)
        AyetSdk.setGender(AyetSdk.Gender.FEMALE)
        await { api.requests(INIT).size == 2 }
        // The second request carries both values, plus the device UUID stored from the first
        // answer.
        val body = JSONObject(api.requests(INIT)[1].body)
        assertEquals(30, body.getInt("age"))
        assertEquals("FEMALE", body.getString("gender"))
        assertEquals(AyetSdk.deviceUuid, body.getString("device_uuid"))
    }

    @Test
    fun debugLinesReachTheLogHandlerOnlyWhileDebugIsOn() {
        val lines = mutableListOf<String>()
        AyetSdk.setLogHandler { level, tag, message -> lines += "$level $tag $message" }
        AyetSdk.setDebug(true)
        AyetSdk.setFullscreenMode(true)
        // Of the two setFullscreenMode calls, only the one made while debug was on reaches the
        // handler, with level DEBUG and tag AyetSdk.
        AyetSdk.setDebug(false)
        AyetSdk.setFullscreenMode(false)
        assertEquals(listOf("DEBUG AyetSdk Fullscreen mode set to true"), lines)
    }
}

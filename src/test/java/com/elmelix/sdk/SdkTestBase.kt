/*
 * Shared test setup. Each test gets a fresh stub API that every SDK base URL points at, a fixed
 * WebView agent and an AyetSdk reset to its uninitialised state. Helpers run the main looper until
 * a condition holds, until a time has passed or until an activity has started.
 */
package com.elmelix.sdk

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.elmelix.sdk.stub.AdNetworkStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebSettings

const val USER = "player@42"
const val INIT = "/rest/v1/sdk/init"

/**
 * Chrome/$chromium.0.6099.230 supplies the major version that ensureClientHints reads. agent(120)
 * is partitioned and agent(110) is not.
 */
fun agent(chromium: Int) = "Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) AppleWebKit/537.36 " +
    "(KHTML, like Gecko) Version/4.0 Chrome/$chromium.0.6099.230 Mobile Safari/537.36"

/** Runs the main looper, where the SDK hands back results, until done() holds. */
fun await(done: () -> Boolean) {
    // Fails with IllegalStateException after 10 s. Because done() is checked before the deadline,
    // a condition that holds on the last pass still succeeds.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs the work queued on the main looper, where Toasts and callbacks land, before each
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Lets ms pass while the main looper runs. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    await { System.currentTimeMillis() >= end }
}

/** The next page the SDK opened, once it has. */
fun openedPage(app: Application): Intent {
    var page: Intent? = null
    // nextStartedActivity takes the intent off the queue, so each call returns the next activity
    // started.
    await { page = shadowOf(app).nextStartedActivity; page != null }
    return page!!
}

@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var api: AdNetworkStub
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetSdk() {
        api = AdNetworkStub()
        AyetSdk.setBaseUrl(api.url)
        AyetSdk.setOfferwallBaseUrl(api.url)
        AyetSdk.setSurveywallBaseUrl(api.url)
        AyetSdk.setRewardStatusBaseUrl(api.url)
        ShadowWebSettings.setDefaultUserAgent(agent(120))
        // AyetSdk is an object that outlives each test, so every field init touches is reset.
        // Cancelling initJob keeps an earlier test's init from writing into this one.
        AyetSdk.initJob?.cancel()
        AyetSdk.initResponse = null
        // A value of 0 lets the next init skip the throttle.
        AyetSdk.lastInitTime = 0
        AyetSdk.deviceUuid = null
        AyetSdk.hasClickedOffer = false
        AyetSdk.setFullscreenMode(false)
        // Each test has a new Application: the SDK registers its lifecycle callbacks on it anew.
        AyetSdk::class.java.getDeclaredField("lifecycleRegistered").apply { isAccessible = true }
            .setBoolean(AyetSdk, false)
    }

    @After
    fun stopStub() = api.close()

    fun initSdk(placement: Int = 1001, user: String = USER) {
        AyetSdk.init(app, placement, user)
        // Blocks until the scheduled init, including its 500 ms delay, has finished, so tests can
        // read its results straight away.
        runBlocking { AyetSdk.initJob?.join() }
    }

    /**
     * Matches any AyetSdk log message containing the text.
     */
    fun awaitWarning(text: String) = await { ShadowLog.getLogsForTag("AyetSdk").any { text in it.msg } }
}

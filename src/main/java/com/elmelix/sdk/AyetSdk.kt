/*
 * Keeps the SDK's user, tracking and configuration state in one object and turns public calls into
 * background coroutines that open web screens or fetch offers. init must run first: it stores the
 * application context, registers an activity-resume hook once, records the identifiers and
 * schedules initialization, which is skipped while a fresh init response exists. Each public
 * show/get call records an interaction and launches on the shared scope; the launch helpers build
 * URLs from the stored identifiers and switch to the main thread to start an activity. Age and
 * gender setters fold into a batched sync by cancelling the previous sync job.
 */
package com.elmelix.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.elmelix.sdk.helper.WebHelper
import com.elmelix.sdk.model.SdkInitResponse
import com.elmelix.sdk.network.HttpHelper
import com.elmelix.sdk.notification.NotificationManager
import com.elmelix.sdk.utils.Logger
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AyetSdk {

    private const val TAG = "AyetSdk"

    enum class Gender { MALE, FEMALE, NON_BINARY }

    val notificationManager = NotificationManager()

    /**
     * All background work in this object launches on this one scope, so public calls return at
     * once and network work stays off the main thread.
     */
    internal val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Holds the latest init coroutine; scheduleInit cancels it before launching a new one, so only
     * the most recent request proceeds.
     */
    internal var initJob: Job? = null
    private var syncJob: Job? = null
    var placementId: Int? = null
    var externalIdentifier: String? = null
    private var trackingCustom1: String? = null
    private var trackingCustom2: String? = null
    private var trackingCustom3: String? = null
    private var trackingCustom4: String? = null
    private var trackingCustom5: String? = null
    var deviceUuid: String? = null
    internal var gender: Gender? = null
    internal var age: Int? = null

    /**
     * Age after which an init counts as stale: 60 * 60_000L = 3,600,000 ms, checked in
     * scheduleInit and handleAppRestored.
     */
    val INIT_TIMEOUT_MINUTES = 60

    val SYNC_DELAY_MS = 2_000L
    /**
     * Epoch milliseconds compared with the current time; while it is 0 the difference is far above
     * 3,600,000, so every staleness check reports stale.
     */
    var lastInitTime: Long = 0
    /**
     * Supplies the placeholder URLs for the three web screens; while null, scheduleInit always
     * runs performInit.
     */
    var initResponse: SdkInitResponse? = null
    internal var isFullscreenMode: Boolean = false

    /**
     * Stops repeated init calls from registering the lifecycle callbacks more than once.
     */
    private var lifecycleRegistered = false

    var appContext: Context? = null


    /**
     * Only resume is handled, so every resumed activity in the app goes through handleAppRestored
     * and may trigger a new init.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) { handleAppRestored(activity) }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }


    /**
     * Defaults for the web screens; the setters below replace them, and trailing slashes are
     * trimmed when URLs are built.
     */
    internal var offerwallBaseUrl = "https://offerwall.vendor.example"
    private var rewardStatusBaseUrl = "https://support.vendor.example"
    private var surveywallBaseUrl = "https://surveys.vendor.example"


    /**
     * Enable or disable SDK debug logging.
     */
    fun setDebug(enabled: Boolean) {
        Logger.debugEnabled = enabled
    }

    /**
     * Set a custom log handler for SDK log messages.
     */
    fun setLogHandler(handler: ((String, String, String) -> Unit)?) {
        Logger.logHandler = handler
    }

    fun setFullscreenMode(enabled: Boolean) {
        isFullscreenMode = enabled
        Logger.d(TAG, "Fullscreen mode set to $enabled")
    }

    /**
     * Override the API base URL.
     */
    fun setBaseUrl(url: String) {
        HttpHelper.setBaseUrl(url)
    }

    /**
     * Override the offerwall base URL.
     */
    fun setOfferwallBaseUrl(url: String) {
        offerwallBaseUrl = url
        Logger.d(TAG, "Offerwall base URL set to $url")
    }

    /**
     * Override the reward status base URL.
     */
    fun setRewardStatusBaseUrl(url: String) {
        rewardStatusBaseUrl = url
        Logger.d(TAG, "Reward status base URL set to $url")
    }

    /**
     * Override the surveywall base URL.
     */
    fun setSurveywallBaseUrl(url: String) {
        surveywallBaseUrl = url
        Logger.d(TAG, "Surveywall base URL set to $url")
    }

    /**
     * Must run before the show and get methods, which return early without an external identifier;
     * the application context is kept rather than the given one so a passed Activity is not
     * retained.
     */
    fun init(
        context: Context,
        placementId: Int,
        externalIdentifier: String
    ) {
        WebHelper.ensureUserAgent(context)
        val app = context.applicationContext
        appContext = app
        // The flag is set even when the cast yields null, so later init calls do not try to
        // register again.
        if (!lifecycleRegistered) {
            (app as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            lifecycleRegistered = true
        }
        this.placementId = placementId
        this.externalIdentifier = externalIdentifier
        HttpHelper.setPackageName(context.packageName)
        // Not forced, so calling init again within the hour after a response arrived does no
        // network work.
        scheduleInit()
    }

    /**
     * Each call cancels the pending sync job and launches a new one; setAge followed at once by
     * setGender can end in a single sync, as cancellation is cooperative.
     */
    fun setAge(age: Int) {
        this.age = age
        scheduleBatchedSync()
    }

    fun setGender(gender: Gender) {
        this.gender = gender
        scheduleBatchedSync()
    }

    /**
     * The five custom values go into the offerwall URL and the offer-feed parameters only;
     * surveywall and reward status URLs leave them out.
     */
    fun setTrackingCustom1(value: String) {
        trackingCustom1 = value
        notificationManager.recordInteraction()
        Logger.d(TAG, "setTrackingCustom1: $value")
    }

    fun setTrackingCustom2(value: String) {
        trackingCustom2 = value
        notificationManager.recordInteraction()
        Logger.d(TAG, "setTrackingCustom2: $value")
    }

    fun setTrackingCustom3(value: String) {
        trackingCustom3 = value
        notificationManager.recordInteraction()
        Logger.d(TAG, "setTrackingCustom3: $value")
    }

    fun setTrackingCustom4(value: String) {
        trackingCustom4 = value
        notificationManager.recordInteraction()
        Logger.d(TAG, "setTrackingCustom4: $value")
    }

    fun setTrackingCustom5(value: String) {
        trackingCustom5 = value
        notificationManager.recordInteraction()
        Logger.d(TAG, "setTrackingCustom5: $value")
    }

    /**
     * Set by recordOfferClick and never reset in this object.
     */
    internal var hasClickedOffer = false

    internal fun recordOfferClick() {
        hasClickedOffer = true
    }


    fun showOfferwall(context: Context, adSlotId: Int) {
        notificationManager.recordInteraction()
        scope.launch {
            showOfferwallAdSlotId(adSlotId, context)
        }
    }

    fun showOfferwall(context: Context, adSlotName: String) {
        notificationManager.recordInteraction()
        // Numeric names are treated as IDs: "42" goes to showOfferwall(context, 42), which records
        // the interaction a second time, while "top" takes the name path.
        val slotId = adSlotName.toIntOrNull()
        if (slotId != null) {
            showOfferwall(context, slotId)
            return
        }
        scope.launch {
            showOfferwallAdSlot(adSlotName, context)
        }
    }

    /**
     * Show the surveywall for the given ad slot ID.
     */
    fun showSurveywall(context: Context, adSlotId: Int) {
        notificationManager.recordInteraction()
        scope.launch {
            showSurveywallAdSlotId(adSlotId, context)
        }
    }

    /**
     * Show the surveywall by ad slot name.
     */
    fun showSurveywall(context: Context, adSlotName: String) {
        notificationManager.recordInteraction()
        val slotId = adSlotName.toIntOrNull()
        if (slotId != null) {
            showSurveywall(context, slotId)
            return
        }
        scope.launch {
            showSurveywallAdSlotName(adSlotName, context)
        }
    }

    /**
     * Fetch available offers for the given ad slot ID.
     * Passes the offers JSON array string, or null on failure, to the callback.
     */
    fun getOffers(adSlotId: Int, callback: (String?) -> Unit) {
        notificationManager.recordInteraction()
        scope.launch {
            fetchOffersForAdSlotId(adSlotId, callback)
        }
    }

    /**
     * Fetch available offers by ad slot name.
     * Passes the offers JSON array string, or null on failure, to the callback.
     */
    fun getOffers(adSlotName: String, callback: (String?) -> Unit) {
        notificationManager.recordInteraction()
        val slotId = adSlotName.toIntOrNull()
        if (slotId != null) {
            getOffers(slotId, callback)
            return
        }
        scope.launch {
            fetchOffersForAdSlotName(adSlotName, callback)
        }
    }

    /**
     * Fully qualified so it calls the package-level function and does not recurse into this
     * method.
     */
    fun showRewardStatus(context: Context) {
        notificationManager.recordInteraction()
        scope.launch {
            com.elmelix.sdk.showRewardStatus(context)
        }
    }

    /**
     * Cancels the previous init job, then skips the work when not forced, a response exists and it
     * is fresh: with lastInitTime 10 minutes ago it returns, with 61 minutes ago it runs
     * performInit.
     */
    internal fun scheduleInit(forced: Boolean = false) {
        initJob?.cancel()
        initJob = scope.launch {
            val now = System.currentTimeMillis()
            // The Long literal keeps the product in Long arithmetic to match currentTimeMillis.
            val stale = now - lastInitTime > INIT_TIMEOUT_MINUTES * 60_000L
            if (!forced && initResponse != null && !stale) return@launch
            performInit(forced)
        }
    }
    private fun scheduleBatchedSync() {
        syncJob?.cancel()
        syncJob = scope.launch {
            performBatchedSync()
        }
    }


    internal suspend fun launchOfferwall(context: Context, adSlotId: Int) {
        // Copied to a local so the null check smart-casts and the URL uses the same value even if
        // the property changes meanwhile.
        val externalIdentifier = externalIdentifier
        if (externalIdentifier.isNullOrEmpty()) {
            Log.w(TAG, "showOfferwall: externalIdentifier missing")
            return
        }
        val url = buildString {
            append(offerwallBaseUrl.trimEnd('/'))
            append("/offers?adSlot=").append(adSlotId)
            append("&external_identifier=").append(URLEncoder.encode(externalIdentifier, "UTF-8"))
            trackingCustom1?.let { append("&custom_1=").append(URLEncoder.encode(it, "UTF-8")) }
            trackingCustom2?.let { append("&custom_2=").append(URLEncoder.encode(it, "UTF-8")) }
            trackingCustom3?.let { append("&custom_3=").append(URLEncoder.encode(it, "UTF-8")) }
            trackingCustom4?.let { append("&custom_4=").append(URLEncoder.encode(it, "UTF-8")) }
            trackingCustom5?.let { append("&custom_5=").append(URLEncoder.encode(it, "UTF-8")) }
        }
        Logger.d(TAG, "showOfferwall url: $url")
        // Empty string when init has not produced a response yet.
        val placeholderUrl = initResponse?.placeholderOw
        // Activities are started on the main thread, so only this step leaves the Default
        // dispatcher.
        withContext(Dispatchers.Main) {
            startOfferwallActivity(context, url, placeholderUrl.orEmpty())
        }
    }

    /**
     * Same flow as launchOfferwall, but the URL carries only the slot and the identifier.
     */
    internal suspend fun launchSurveywall(context: Context, adSlotId: Int) {
        val externalIdentifier = externalIdentifier
        if (externalIdentifier.isNullOrEmpty()) {
            Log.w(TAG, "showSurveywall: externalIdentifier missing")
            return
        }
        val url = buildString {
            append(surveywallBaseUrl.trimEnd('/'))
            append("/surveys?adSlot=").append(adSlotId)
            append("&external_identifier=").append(URLEncoder.encode(externalIdentifier, "UTF-8"))
        }
        Logger.d(TAG, "showSurveywall url: $url")
        val placeholderUrl = initResponse?.placeholderSw
        withContext(Dispatchers.Main) {
            startSurveywallActivity(context, url, placeholderUrl.orEmpty())
        }
    }

    /**
     * Also needs placementId; this URL spells the identifier parameter externalIdentifier, not
     * external_identifier.
     */
    internal suspend fun launchRewardStatus(context: Context) {
        val externalIdentifier = externalIdentifier
        val placementId = placementId
        if (externalIdentifier.isNullOrEmpty() || placementId == null) {
            Log.w(TAG, "showRewardStatus: externalIdentifier or placementId missing")
            return
        }
        val encoded = URLEncoder.encode(externalIdentifier, "UTF-8")
        val url = buildString {
            append(rewardStatusBaseUrl.trimEnd('/'))
            append("/offers?externalIdentifier=").append(encoded)
            append("&placementId=").append(placementId)
        }
        Logger.d(TAG, "showRewardStatus url: $url")
        val placeholderUrl = initResponse?.placeholderRs
        withContext(Dispatchers.Main) {
            startRewardStatusActivity(context, url, placeholderUrl.orEmpty())
        }
    }

    /**
     * Returns the offers array as a JSON string or null; the outer try covers building and sending
     * the request, the inner one covers parsing.
     */
    internal suspend fun fetchOffers(adSlotId: Int): String? {
        val externalIdentifier = externalIdentifier
        if (externalIdentifier.isNullOrEmpty()) {
            Log.w(TAG, "fetchOffers: externalIdentifier missing")
            return null
        }
        return try {
            val params = mutableMapOf(
                "external_identifier" to externalIdentifier,
                "include_mobile_offers" to "true"
            )
            // User agent and client hints are sent only when WebHelper has them.
            WebHelper.getWebViewUserAgent()?.let { params["user_agent"] = it }
            WebHelper.getClientHints()?.let { params["client_hints"] = it.toString() }
            trackingCustom1?.let { params["custom_1"] = it }
            trackingCustom2?.let { params["custom_2"] = it }
            trackingCustom3?.let { params["custom_3"] = it }
            trackingCustom4?.let { params["custom_4"] = it }
            trackingCustom5?.let { params["custom_5"] = it }
            val path = "/rest/v1/sdk/feed/$adSlotId"
            val offers = HttpHelper.get(path, params)
            Logger.d(TAG, "fetchOffers full response: $offers")

            // Extract offers array from API response
            try {
                // A null response becomes "", which JSONObject rejects, so the inner catch returns
                // null.
                val json = JSONObject(offers ?: "")
                val status = json.optString("status")

                // Only "success" with an offers array yields a value; "error", a missing array or
                // any other status, including a missing one read as "", all give null.
                when (status) {
                    "success" -> {
                        val offersArray = json.optJSONArray("offers")
                        if (offersArray != null) {
                            Logger.d(TAG, "fetchOffers extracted ${offersArray.length()} offers")
                            offersArray.toString()
                        } else {
                            Log.w(TAG, "fetchOffers: success response but no offers array")
                            null
                        }
                    }
                    "error" -> {
                        val errorMessage = json.optString("error", "Unknown error")
                        Log.e(TAG, "fetchOffers API error: $errorMessage")
                        null
                    }
                    else -> {
                        Log.w(TAG, "fetchOffers: unknown status '$status' in response")
                        null
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "fetchOffers: failed to parse JSON response", e)
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchOffers failed", e)
            null
        }
    }

    /**
     * Staleness is checked here and again inside scheduleInit; the init is only scheduled, not
     * awaited, so the package-level handler below can run before it finishes.
     */
    private fun handleAppRestored(activity: Activity) {
        scope.launch {
            val stale = System.currentTimeMillis() - lastInitTime > INIT_TIMEOUT_MINUTES * 60_000L
            if (stale) {
                scheduleInit()
            }
            com.elmelix.sdk.handleAppRestored(activity)
        }
    }
}

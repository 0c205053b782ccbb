/*
 * Connects LevelPlay rewarded ads to the mediation RewardedAdapter contract along one of two
 * paths, picked once from a toggle when the adapter is built. The reuse path takes a pooled ad
 * keyed by ad unit and price floor. The direct path creates a dedicated ad and its own AdQuality
 * monitor in init. Load, show and destroy each branch on isReuseEnabled to pick the matching ad
 * and monitor, and LevelPlay and AdQuality callbacks from either the inner Listener or the owner
 * overrides end up in the private handle methods. Those methods turn the callbacks into load,
 * show, reward and expiration listener calls, sharing auctionId and updatedLoadInfo between them.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import android.app.Activity

import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdBlockedInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterLoadInfoProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.LevelPlayToggles
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.debugCategory
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.pool.LevelPlayAdKey
import com.drabenex.xmediator.mediation.levelplay.pool.LevelPlayAdPool
import com.drabenex.xmediator.mediation.levelplay.pool.LevelPlayRewardedAdOwner
import com.drabenex.xmediator.mediation.levelplay.pool.PooledRewardedAd
import com.drabenex.xmediator.mediation.levelplay.toAdapterExpirationInfo
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.utils.ReplayOnceExpirationListener
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

/**
 * Implements LevelPlayRewardedAdOwner so this instance can be handed to the pool as the owner on
 * acquire and release.
 */
internal class LevelPlayRewardedAdapter(
    private val loadParams: LevelPlayLoadParams,
) : RewardedAdapter(), ShowableFromAdSpace, AdapterLoadInfoProvider, Expirable, LevelPlayRewardedAdOwner {
    /**
     * Toggle path (see [LevelPlayToggles.adReuseEnabled]):
     *  - enabled → acquire/release from [LevelPlayAdPool].
     *  - disabled → use a dedicated ad created with this adapter instance.
     */
    private val isReuseEnabled: Boolean = LevelPlayToggles.adReuseEnabled

    // Reuse path state.
    private val poolKey: LevelPlayAdKey = LevelPlayAdKey(loadParams.adUnitId, loadParams.priceFloor)
    /**
     * Set only after a successful acquire and cleared in onDestroy; while null, isReady returns
     * false and a show reports ad_not_available.
     */
    private var pooledAd: PooledRewardedAd? = null

    // Direct path state.
    private val directRewarded: LevelPlayRewardedAd?
    private val directMonitor: AdQualityAdMonitor?

    private var wrappedListener: LevelPlayRewardedAdListener? = null

    /**
     * Auction of the last loaded or info-changed ad; the global impression listener compares
     * incoming impressions against it.
     */
    private var auctionId: String? = null

    /**
     * Reads and writes go to the delegate of _expirationListener, so AdQuality blocks reported
     * through that wrapper reach whichever listener is currently assigned.
     */
    override var expirationListener: AdapterExpirationListener?
        get() = _expirationListener.delegate
        set(value) {
            _expirationListener.delegate = value
        }

    private val _expirationListener = ReplayOnceExpirationListener()

    private val listener = Listener()

    /**
     * Starts Unchanged; handleInfoChanged replaces it and getUpdatedLoadInfo resets it, so each
     * update is handed out at most once.
     */
    private var updatedLoadInfo: MediationAdapterProperty<AdapterLoadInfo> = MediationAdapterProperty.Unchanged

    /**
     * Non-null only while a per-ad impression listener is registered; onDestroy uses this to
     * decide which registration to undo.
     */
    private var impressionDataListener: LevelPlayImpressionDataListener? = null


    /**
     * directRewarded and directMonitor are vals, so both branches must assign them; on the reuse
     * path they stay null and every direct-path method returns early or is never reached.
     */
    init {
        if (isReuseEnabled) {
            directRewarded = null
            directMonitor = null
        } else {
            // Configure APS once per adapter instance before creating the dedicated ad.
            LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
            // The bid floor comes from buildConfig; with a null priceFloor no floor is set.
            val rewarded = LevelPlayRewardedAd(loadParams.adUnitId, buildConfig())
            directRewarded = rewarded
            // The monitor is created once here and reused by every load and show of this instance.
            directMonitor = AdQualityServiceProvider.service.monitor(rewarded.toAdQualityAdInfo())
        }
    }

    /**
     * Ready only if the ad for the active path exists and LevelPlay reports it ready; a missing ad
     * yields false rather than an error.
     */
    override fun isReady(): Boolean = if (isReuseEnabled) {
        pooledAd?.rewarded?.isAdReady() == true
    } else {
        directRewarded?.isAdReady() == true
    }

    override fun onLoad() {
        XMediatorLogger.info(debugCategory) {
            "#Rewarded ${hashCode()} called onLoad with params: $loadParams (reuse=$isReuseEnabled)"
        }
        if (isReuseEnabled) loadWithReuse() else loadDirect()
    }

    /**
     * The monitor wraps listener, so LevelPlay events pass through AdQuality before reaching the
     * handlers. The cast expects start to return a LevelPlayRewardedAdListener. The listener and
     * impression registration come before loadAd so load callbacks have somewhere to go.
     */
    private fun loadDirect() {
        val rewarded = directRewarded ?: return
        val monitor = directMonitor ?: return
        wrappedListener = monitor.start(listener, listener) as LevelPlayRewardedAdListener
        rewarded.setListener(wrappedListener)
        setImpressionDataListener(rewarded)
        rewarded.loadAd()
    }

    /**
     * APS data is set before every acquire, whereas the direct path sets it once in init.
     */
    private fun loadWithReuse() {
        // Reuse path: configure APS then acquire from pool.
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
        // An acquire failure is passed to onFailedToLoad unchanged. On success, an ad that is
        // already ready and has a cached lastAdInfo is reported loaded at once with no new
        // request; an ad that is ready but has a null lastAdInfo still calls loadAd.
        when (val acquired = LevelPlayAdPool.acquireRewarded(poolKey, this)) {
            is Either.Error -> {
                XMediatorLogger.warning(Category.levelPlay) { "#Rewarded acquire failed: ${acquired.error}" }
                loadListener?.onFailedToLoad(acquired.error)
            }
            is Either.Success -> {
                val pooled = acquired.value
                pooledAd = pooled
                val alreadyReady = pooled.rewarded.isAdReady()
                val cached = pooled.lastAdInfo
                if (alreadyReady && cached != null) {
                    XMediatorLogger.info(Category.levelPlay) { "#Rewarded served from warm pool: $cached" }
                    handleLoaded(cached)
                } else {
                    // No listener is set here; this adapter was passed as owner to
                    // acquireRewarded, and the owner overrides further down forward to the same
                    // handlers as Listener.
                    pooled.rewarded.loadAd()
                }
            }
        }
    }

    /**
     * Both overloads share internalShow; this one passes no ad space.
     */
    override fun onShowed(activity: Activity) = internalShow(activity)

    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity, adSpace)
    }

    private fun buildConfig(): LevelPlayRewardedAd.Config =
        LevelPlayRewardedAd.Config.Builder().also { builder ->
            loadParams.priceFloor?.let { builder.setBidFloor(it.toDouble()) }
        }.build()

    private fun setImpressionDataListener(rewarded: LevelPlayRewardedAd) {
        // Either a per-ad listener or the global LevelPlay listener is registered. onDestroy
        // undoes whichever one was registered here, even if the toggle has changed since.
        if (LevelPlayToggles.useAdFormatImpressionCallback) {
            impressionDataListener = ImpressionDataListener()
            rewarded.setImpressionDataListener(impressionDataListener)
        } else {
            // The global registration uses Listener, which filters impressions by ad format and
            // auction before forwarding.
            LevelPlay.addImpressionDataListener(listener)
        }
    }

    /**
     * Chooses the monitor and ad from the active path, and both must be present. AdQuality's
     * canShow then decides between showing and reporting a Blocked error. A null adSpace is passed
     * straight to showAd.
     */
    private fun internalShow(
        activity: Activity,
        adSpace: String? = null,
    ) {
        val monitor: AdQualityAdMonitor? = if (isReuseEnabled) pooledAd?.monitor else directMonitor
        val rewarded: LevelPlayRewardedAd? = if (isReuseEnabled) pooledAd?.rewarded else directRewarded

        if (monitor != null && rewarded != null) {
            if (monitor.canShow()) {
                rewarded.showAd(activity, adSpace)
            } else {
                showListener?.onFailedToShow(AdapterShowError.Blocked("Blocked by AdQuality"))
            }
        } else {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(description = "ad_not_available"))
        }
    }

    /**
     * The reuse path only returns the ad to the pool and drops its reference. The direct path
     * undoes the impression registration it made and clears the ad listener.
     */
    override fun onDestroy() {
        if (isReuseEnabled) {
            LevelPlayAdPool.releaseRewarded(poolKey, this)
            pooledAd = null
        } else {
            val rewarded = directRewarded
            if (impressionDataListener != null) {
                impressionDataListener = null
                rewarded?.setImpressionDataListener(null)
            } else {
                LevelPlay.removeImpressionDataListener(listener)
            }
            rewarded?.setListener(null)
            wrappedListener = null
        }
    }

    /**
     * Returns the pending value and resets it to Unchanged, so a second call with no
     * onAdInfoChanged in between yields Unchanged.
     */
    override fun getUpdatedLoadInfo(): MediationAdapterProperty<AdapterLoadInfo> {
        return updatedLoadInfo.also {
            updatedLoadInfo = MediationAdapterProperty.Unchanged
        }
    }

    /**
     * Shared by the direct listener, the owner callback and the warm-pool path. An invalid ad is
     * reported as a load failure with a fixed code and invalid_ad, and auctionId keeps its
     * previous value.
     */
    private fun handleLoaded(adInfo: LevelPlayAdInfo) {
        if (adInfo.isInvalid()) {
            XMediatorLogger.error(Category.levelPlay) {
                "#Rewarded onAdLoaded but ad is invalid. " +
                    "LoadInfo $loadParams - AdInfo $adInfo"
            }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(100301, "invalid_ad"))
            return
        }

        // Recorded before notifying, so impressions that follow can be matched by the global
        // listener.
        auctionId = adInfo.auctionId
        XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoaded: $adInfo" }
        // serverExtras is built from the ad's eCPM via getEcpm and toExtrasMap.
        loadListener?.onLoaded(
            AdapterLoadInfo(
                network = adInfo.adNetwork,
                serverExtras = adInfo.getEcpm().toExtrasMap()
            )
        )
    }

    private fun handleLoadFailed(error: LevelPlayAdError) {
        XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoadFailed: $error" }
        loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage))
    }

    private fun handleDisplayed(adInfo: LevelPlayAdInfo) {
        XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdDisplayed: $adInfo" }
        showListener?.onShowed()
    }

    private fun handleClicked(adInfo: LevelPlayAdInfo) {
        XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClicked: $adInfo" }
        showListener?.onClicked()
    }

    private fun handleClosed(adInfo: LevelPlayAdInfo) {
        XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClosed: $adInfo" }
        showListener?.onDismissed()
    }

    private fun handleDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        XMediatorLogger.warning(Category.levelPlay) { "#Rewarded onAdDisplayFailed: $error - $adInfo" }
        showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
    }

    /**
     * Notifies no listener; the new network and eCPM only surface when the caller polls
     * getUpdatedLoadInfo. auctionId also moves, so later global impressions match the new auction.
     */
    private fun handleInfoChanged(adInfo: LevelPlayAdInfo) {
        XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdInfoChanged: $adInfo" }
        auctionId = adInfo.auctionId
        updatedLoadInfo = MediationAdapterProperty.Updated(
            AdapterLoadInfo(
                network = adInfo.adNetwork,
                serverExtras = adInfo.getEcpm().toExtrasMap()
            )
        )
    }

    private fun handleImpressionSuccess(impressionData: LevelPlayImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdImpression: $impressionData" }
        showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
    }

    /**
     * The reward is only logged; onEarnReward receives neither its amount nor its name.
     */
    private fun handleRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
        XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdRewarded: $reward - $adInfo" }
        rewardListener?.onEarnReward()
    }

    /**
     * An AdQuality block is reported as an expiration through the wrapper, not as a show failure.
     */
    private fun handleAdBlocked(ad: AdQualityAdInfo, blockedInfo: AdQualityAdBlockedInfo) {
        XMediatorLogger.info(Category.levelPlay) {
            "#Rewarded onAdBlocked for adUnitId: ${ad.adUnitId}. Info: $blockedInfo"
        }
        _expirationListener.onExpired(blockedInfo.toAdapterExpirationInfo())
    }

    /**
     * Owner callbacks: each forwards to the same handler as the matching Listener method, so both
     * paths share one set of handling from here on.
     */
    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        handleLoaded(adInfo)
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        handleLoadFailed(error)
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        handleDisplayed(adInfo)
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        handleClicked(adInfo)
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        handleClosed(adInfo)
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        handleDisplayFailed(error, adInfo)
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        handleInfoChanged(adInfo)
    }

    /**
     * Unlike Listener.onImpressionSuccess, this forwards without checking the ad format or auction
     * id.
     */
    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        handleImpressionSuccess(impressionData)
    }

    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
        handleRewarded(reward, adInfo)
    }

    override fun onAdBlocked(ad: AdQualityAdInfo, blockedInfo: AdQualityAdBlockedInfo) {
        handleAdBlocked(ad, blockedInfo)
    }

    /**
     * One object serves as LevelPlay ad listener, global impression listener and AdQuality monitor
     * listener. The same instance given to addImpressionDataListener is later given to
     * removeImpressionDataListener.
     */
    private inner class Listener : LevelPlayRewardedAdListener, LevelPlayImpressionDataListener, AdQualityAdMonitorListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) = handleLoaded(adInfo)

        override fun onAdLoadFailed(error: LevelPlayAdError) = handleLoadFailed(error)

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) = handleDisplayed(adInfo)

        override fun onAdClicked(adInfo: LevelPlayAdInfo) = handleClicked(adInfo)

        override fun onAdClosed(adInfo: LevelPlayAdInfo) = handleClosed(adInfo)

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) =
            handleDisplayFailed(error, adInfo)

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) = handleInfoChanged(adInfo)

        // Global impression callback: only forward impressions of this rewarded ad's auction.
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // For example, an interstitial impression, or a rewarded impression from another
            // auction, is dropped.
            if (impressionData.adFormat == "rewarded_video" && impressionData.auctionId == auctionId) {
                handleImpressionSuccess(impressionData)
            }
        }

        override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) =
            handleRewarded(reward, adInfo)

        override fun onAdBlocked(
            ad: AdQualityAdInfo,
            blockedInfo: AdQualityAdBlockedInfo
        ) = handleAdBlocked(ad, blockedInfo)
    }

    /**
     * Registered on a single ad through setImpressionDataListener, so it forwards every impression
     * without filtering.
     */
    private inner class ImpressionDataListener : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) =
            handleImpressionSuccess(impressionData)
    }

    /**
     * Describes the ad to AdQuality with the adapter's ad unit id, the REWARDED type and LEVELPLAY
     * mediation. It is used only to create the direct monitor in init.
     */
    private fun LevelPlayRewardedAd.toAdQualityAdInfo(): AdQualityAdInfo {
        return AdQualityAdInfo(
            ad = this,
            adUnitId = loadParams.adUnitId,
            adType = AdType.REWARDED,
            mediation = AdQualityMediation.LEVELPLAY
        )
    }
}

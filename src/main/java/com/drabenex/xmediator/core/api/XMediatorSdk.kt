/*
 * Deprecated static facade over core SDK services reached through ServiceLocator. All three
 * initialize overloads end in the five-argument one, which fills in default InitSettings and a
 * mediation callback that discards results where the caller gives none. The debugging suite opens
 * only after ServiceLocator reports that it can, and then picks one of two activities. Consent and
 * user-property writes are launched on the IO dispatcher in a fresh scope, so the call returns
 * before the value is stored, while reading consent happens on the caller's thread.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.content.Context
import android.util.Log
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.weldedor.android.xmediator.core.debuggingsuite.healthcheck.domain.collector.HealthCheck
import com.weldedor.android.xmediator.core.debuggingsuite.healthcheck.domain.event.SdkInterface
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.view.LoomitDebuggingSuiteActivity
import com.weldedor.android.xmediator.core.debuggingsuite.main.view.DebuggingSuiteActivity
import com.weldedor.android.xmediator.core.internal.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * XMediator SDK interface for getting SDK state and initialize it.
 */
@Deprecated(message = "Use XMediatorAds instead.")
object XMediatorSdk {

    /**
     *  Initialize the SDK with the required application key. Once initialized,
     *  the debugging suite can be opened.
     *
     *  If you want to add more settings use
     *  [XMediatorSdk.initialize] method that receives a [InitSettings] parameter instead.
     *
     *  @param activity the [Activity] which is being requesting XMediator SDK
     *  initialization.
     *
     *  @param appKey the application key needed for initialization.
     *
     *  @param initCallback callback to receive the initialization result.
     */
    @JvmStatic
    fun initialize(
        activity: Activity,
        appKey: String,
        initCallback: (InitResult) -> Unit
    ) {
        // Delegates with default InitSettings and the no-op mediation callback.
        initialize(activity, appKey, InitSettings(), initCallback, ::ignoreMediationResult)
    }

    /**
     *  Initialize the SDK with the required application key. Once initialized,
     *  the debugging suite can be opened.
     *
     *  @param activity the [Activity] which is being requesting XMediator SDK
     *  initialization.
     *
     *  @param appKey the application key needed for initialization.
     *
     *  @param initSettings additional settings for the SDK.
     *
     *  @param initCallback callback to receive the initialization result.
     */
    @JvmStatic
    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
    ) {
        // Only the mediation callback is defaulted here.
        initialize(activity, appKey, initSettings, initCallback, ::ignoreMediationResult)
    }

    /**
     *  Initialize the SDK with the required application key. Once initialized,
     *  the debugging suite can be opened.
     *
     *  @param activity the [Activity] which is being requesting XMediator SDK
     *  initialization.
     *
     *  @param appKey the application key needed for initialization.
     *
     *  @param initSettings additional settings for the SDK.
     *
     *  @param initCallback callback to receive the initialization result.
     *
     *  @param mediationCallback callback to receive mediation results.
     */
    @JvmStatic
    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        // The initializer does the actual startup; this overload passes every argument through
        // unchanged.
        ServiceLocator.initializer.initialize(activity, appKey, initSettings, initCallback, mediationCallback)
    }

    /**
     *  Retrieve a boolean value indicating whether the SDK was successfully initialized.
     */
    @JvmStatic
    fun isInitialized(): Boolean = ServiceLocator.isInitialized()

    /**
     * Opens the debugging suite if the SDK was already initialized.
     * If the SDK was not initialized, no modal will be opened and an
     * error will be printed in the logcat instead.
     *
     * @param context context required to launch the suite activity
     */
    @JvmStatic
    fun openDebuggingSuite(context: Context) {
        // The early return means the repository calls and activity launches below run only when
        // this check passes.
        if (!ServiceLocator.canOpenDebuggingSuite()) {
            Log.e(
                "[XMed:DebuggingSuite]",
                "XMediator SDK is not initialized yet. Please initialize XMediator SDK before opening the Debugging Suite"
            )
            return
        }
        // init runs before the opened flag is set and before the scope query below reads the
        // repository.
        ServiceLocator.debuggingSuiteRepository.init()
        ServiceLocator.debuggingSuiteRepository.setDebuggingSuiteOpened()
        // In the Loomit scope only the Loomit activity is launched; the return skips the standard
        // suite.
        if (ServiceLocator.debuggingSuiteRepository.isLoomitScope()) {
            LoomitDebuggingSuiteActivity.launch(context)
            return
        }
        DebuggingSuiteActivity.launch(context)
    }

    /**
     * Sets the consent information. The value is stored on a background thread.
     *
     * @param consentInformation The consent information.
     */
    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformation) {
        // A new scope is created for each call and no handle is kept, so the write can be neither
        // awaited nor cancelled. A getConsentInformation call made right after may still return
        // the previous value.
        CoroutineScope(Dispatchers.IO).launch {
            ServiceLocator.consentInformationRepository.saveConsentInformation(consentInformation)
        }
    }

    /**
     * Retrieves the consent information.
     *
     * @return The consent information, or an empty one if none was set.
     */
    @JvmStatic
    fun getConsentInformation(): ConsentInformation =
        ServiceLocator.consentInformationRepository.consentInformation ?: ConsentInformation()

    /**
     * Updates the user properties with the provided information.
     *
     * @param userProperties The user properties to be updated.
     */
    @Deprecated(message = "Use granular operations on XMediatorAds.UserProperties instead.")
    @JvmStatic
    fun setUserProperties(userProperties: UserProperties) {
        // The health check is reported only after the repository update finishes, inside the same
        // coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            ServiceLocator.userPropertiesRepository.update(userProperties)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, userProperties)
        }
    }

    /**
     * Passed as a function reference by the first two initialize overloads.
     */
    private fun ignoreMediationResult(ignore: MediationResult) {
        // default mediation callback: the result is ignored
    }

}

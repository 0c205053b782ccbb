/*
 * Drives Google's User Messaging Platform. gatherConsent refreshes consent information, then
 * either reports existing consent or shows the form, and showPrivacyForm reopens the privacy
 * options. Outcomes fan out to every added listener through notifyResult and notifyError, but a
 * failure of showPrivacyForm goes only to its callback. Nothing is replayed, so listeners added
 * late miss earlier outcomes.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.cmp.CMPConsentResult
import com.drabenex.xmediator.core.domain.cmp.CMPDebugSettings
import com.drabenex.xmediator.core.domain.cmp.CMPError
import com.drabenex.xmediator.core.domain.cmp.CMPProviderService
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.CopyOnWriteArrayList

/**
 * CMPProviderService over the consent SDK. Consent that is not required, or was given before, is
 * reported as AlreadyGathered; otherwise the form is shown and its outcome reported as Gathered.
 */
internal class ConsentSdkCMPProvider : CMPProviderService {
    /**
     * Copy-on-write lets listeners be added while a notification is iterating without breaking the
     * loop; a listener added twice is called twice.
     */
    private val listeners = CopyOnWriteArrayList<CMPProviderService.Listener>()

    override fun addListener(listener: CMPProviderService.Listener) {
        listeners.add(listener)
    }

    override fun gatherConsent(activity: Activity, isChildDirected: Boolean, debugSettings: CMPDebugSettings?) {
        val information = UserMessagingPlatform.getConsentInformation(activity)
        // Null settings, or Disabled, map to the SDK's disabled debug geography.
        val geography = when (debugSettings?.debugGeography) {
            CMPDebugSettings.DebugGeography.EEA -> ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA
            CMPDebugSettings.DebugGeography.NotEEA -> ConsentDebugSettings.DEBUG_GEOGRAPHY_NOT_EEA
            else -> ConsentDebugSettings.DEBUG_GEOGRAPHY_DISABLED
        }
        val parameters = ConsentRequestParameters(isChildDirected, ConsentDebugSettings(geography))
        information.requestConsentInfoUpdate(activity, parameters, onSuccess = {
            if (information.consentStatus != ConsentInformation.REQUIRED) {
                // Any status but REQUIRED, such as NOT_REQUIRED or OBTAINED, counts as already
                // gathered, and no form is shown.
                notifyResult(CMPConsentResult.Status.AlreadyGathered, information)
                return@requestConsentInfoUpdate
            }
            listeners.forEach { it.onConsentFormShown() }
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                if (formError != null) {
                    // The form's failure reaches listeners as ConsentGatheringFailed after
                    // onConsentFormShown was already sent.
                    notifyError(CMPError.ConsentGatheringFailed(formError.errorCode, formError.message))
                } else {
                    notifyResult(CMPConsentResult.Status.Gathered, information)
                }
            }
        }, onFailure = { formError ->
            notifyError(CMPError.RequirementsUpdateFailed(formError.errorCode, formError.message))
        })
    }

    /**
     * True only when the SDK reports that privacy options must be offered; a status that is not
     * yet known reads as false.
     */
    override fun isPrivacyFormAvailable(context: Context): Boolean =
        UserMessagingPlatform.getConsentInformation(context).privacyOptionsRequirementStatus == ConsentInformation.REQUIRED

    override fun showPrivacyForm(activity: Activity, callback: (CMPError?) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            if (formError != null) {
                callback(CMPError.ShowPrivacyFormFailed(formError.errorCode, formError.message))
            } else {
                // The callback hears of success before listeners get the PrivacyOptionsUpdated
                // result, which is read from fresh consent information.
                callback(null)
                notifyResult(CMPConsentResult.Status.PrivacyOptionsUpdated, UserMessagingPlatform.getConsentInformation(activity))
            }
        }
    }

    /**
     * Clears the SDK's stored consent, so the next gatherConsent asks again when consent is
     * required.
     */
    override fun reset(activity: Activity) {
        UserMessagingPlatform.getConsentInformation(activity).reset()
    }

    private fun notifyResult(status: CMPConsentResult.Status, information: ConsentInformation) {
        // canRequestAds is read once per notification, so each listener gets the same snapshot.
        val result = CMPConsentResult(status, information.canRequestAds())
        listeners.forEach { it.onConsentResult(result) }
    }

    private fun notifyError(error: CMPError) {
        listeners.forEach { it.onError(error) }
    }
}

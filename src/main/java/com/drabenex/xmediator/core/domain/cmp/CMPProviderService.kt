package com.drabenex.xmediator.core.domain.cmp

import android.app.Activity
import android.content.Context

/**
 * Gathers the user's consent through a consent SDK and tells the added listeners how it went.
 */
interface CMPProviderService {
    interface Listener {
        fun onConsentFormShown()
        fun onConsentResult(result: CMPConsentResult)
        fun onError(error: CMPError)
    }

    fun addListener(listener: Listener)

    fun gatherConsent(activity: Activity, isChildDirected: Boolean, debugSettings: CMPDebugSettings?)

    fun isPrivacyFormAvailable(context: Context): Boolean

    /**
     * The callback gets null once the form was shown, or the error.
     */
    fun showPrivacyForm(activity: Activity, callback: (CMPError?) -> Unit)

    fun reset(activity: Activity)
}

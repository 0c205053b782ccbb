/*
 * Stand-in for the consent SDK (Google's User Messaging Platform), which no reachable registry
 * serves. It keeps real consent state in the app's preferences: consent is required inside the EEA
 * (by the debug geography, else by the device's country) until the user has given it. Its forms
 * are not drawn: showing one stands for the user's agreeing.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import java.util.Locale

class ConsentDebugSettings(val debugGeography: Int) {
    companion object {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
        const val DEBUG_GEOGRAPHY_NOT_EEA = 2
    }
}

class ConsentRequestParameters(
    val tagForUnderAgeOfConsent: Boolean,
    val consentDebugSettings: ConsentDebugSettings?,
)

class FormError(val errorCode: Int, val message: String)

class ConsentInformation internal constructor(context: Context) {
    private val preferences = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE)

    val consentStatus: Int
        get() = preferences.getInt(KEY_STATUS, UNKNOWN)

    val privacyOptionsRequirementStatus: Int
        get() = if (consentStatus == UNKNOWN) UNKNOWN else if (preferences.getBoolean(KEY_EEA, false)) REQUIRED else NOT_REQUIRED

    fun canRequestAds(): Boolean = consentStatus == NOT_REQUIRED || consentStatus == OBTAINED

    /**
     * Decides where the user is; under-age users are never asked for consent. A finishing activity
     * fails the update.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        parameters: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit,
    ) {
        if (activity.isFinishing) {
            onFailure(FormError(INTERNAL_ERROR, "The activity is finishing"))
            return
        }
        val inEea = when (parameters.consentDebugSettings?.debugGeography) {
            ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA -> true
            ConsentDebugSettings.DEBUG_GEOGRAPHY_NOT_EEA -> false
            else -> Locale.getDefault().country in EEA
        }
        val status = when {
            !inEea || parameters.tagForUnderAgeOfConsent -> NOT_REQUIRED
            consentStatus == OBTAINED -> OBTAINED
            else -> REQUIRED
        }
        preferences.edit().putBoolean(KEY_EEA, inEea).putInt(KEY_STATUS, status).apply()
        onSuccess()
    }

    internal fun obtain() {
        preferences.edit().putInt(KEY_STATUS, OBTAINED).apply()
    }

    fun reset() {
        preferences.edit().clear().apply()
    }

    companion object {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
        const val INTERNAL_ERROR = 1
        const val INVALID_OPERATION = 4

        private const val KEY_STATUS = "status"
        private const val KEY_EEA = "eea"
        private val EEA = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
            "GB", "CH",
        )
    }
}

object UserMessagingPlatform {
    fun getConsentInformation(context: Context): ConsentInformation = ConsentInformation(context.applicationContext)

    /**
     * Shows the consent form when consent is required; the listener gets null when done.
     */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: (FormError?) -> Unit) {
        val information = getConsentInformation(activity)
        if (information.consentStatus == ConsentInformation.REQUIRED) information.obtain()
        listener(null)
    }

    /**
     * Shows the privacy options form, which exists only where consent is asked for.
     */
    fun showPrivacyOptionsForm(activity: Activity, listener: (FormError?) -> Unit) {
        val information = getConsentInformation(activity)
        if (information.privacyOptionsRequirementStatus != ConsentInformation.REQUIRED) {
            listener(FormError(ConsentInformation.INVALID_OPERATION, "Privacy options form is not required"))
            return
        }
        information.obtain()
        listener(null)
    }
}

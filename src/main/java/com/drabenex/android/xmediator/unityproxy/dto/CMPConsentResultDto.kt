/*
 * Consent result for the Unity side; status holds one of the integer codes declared below.
 */
package com.drabenex.android.xmediator.unityproxy.dto

class CMPConsentResultDto(
    val status: Int,
    val canRequestAds: Boolean,
) {
    companion object {
        const val Gathered = 0
        const val AlreadyGathered = 1
        const val PrivacyOptionsUpdated = 2
        const val Unexpected = -1
    }
}

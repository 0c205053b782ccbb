/*
 * How consent was reached, and whether ads may now be requested.
 */
package com.drabenex.xmediator.core.domain.cmp

class CMPConsentResult(
    val status: Status,
    val canRequestAds: Boolean,
) {
    enum class Status { Gathered, AlreadyGathered, PrivacyOptionsUpdated }
}

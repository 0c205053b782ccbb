package com.drabenex.xmediator.core.domain.cmp

/**
 * A failed consent step, with the consent SDK's error code where it gave one.
 */
sealed class CMPError(val cmpCode: Int?, val reason: String) {
    class RequirementsUpdateFailed(cmpCode: Int?, reason: String) : CMPError(cmpCode, reason)
    class ConsentGatheringFailed(cmpCode: Int?, reason: String) : CMPError(cmpCode, reason)
    class ShowPrivacyFormFailed(cmpCode: Int?, reason: String) : CMPError(cmpCode, reason)
}

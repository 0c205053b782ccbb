/*
 * CMP error for the Unity side: type is one of the integer codes below, and cmpCode may be null.
 */
package com.drabenex.android.xmediator.unityproxy.dto

class CMPErrorDto(
    val type: Int,
    val cmpCode: Int?,
    val reason: String,
) {
    companion object {
        const val RequirementsUpdateFailed = 0
        const val ConsentGatheringFailed = 1
        const val ShowPrivacyFormFailed = 2
        const val Unexpected = -1
    }
}

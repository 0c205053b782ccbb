/*
 * Converts a core CMPError into its DTO. The code and reason are copied, and the error's runtime
 * subtype is mapped to an integer; any unlisted subtype yields Unexpected (-1).
 */
@file:JvmName("CMPErrorDtoKt")

package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.cmp.CMPError

fun CMPError.toDto(): CMPErrorDto = CMPErrorDto(
    type = this.toErrorType(),
    cmpCode = this.cmpCode,
    reason = this.reason,
)

private fun CMPError.toErrorType(): Int {
    return when (this) {
        is CMPError.RequirementsUpdateFailed -> CMPErrorDto.RequirementsUpdateFailed
        is CMPError.ConsentGatheringFailed -> CMPErrorDto.ConsentGatheringFailed
        is CMPError.ShowPrivacyFormFailed -> CMPErrorDto.ShowPrivacyFormFailed
        else -> CMPErrorDto.Unexpected
    }
}

/*
 * Converts the core consent result into its DTO. canRequestAds is copied unchanged, and each known
 * status becomes its integer code; any other status becomes Unexpected (-1).
 */
@file:JvmName("CMPConsentResultDtoKt")

package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.cmp.CMPConsentResult

fun CMPConsentResult.toDto(): CMPConsentResultDto = CMPConsentResultDto(
    status = status.toInt(),
    canRequestAds = canRequestAds
)

private fun CMPConsentResult.Status.toInt(): Int = when (this) {
    CMPConsentResult.Status.Gathered -> CMPConsentResultDto.Gathered
    CMPConsentResult.Status.AlreadyGathered -> CMPConsentResultDto.AlreadyGathered
    CMPConsentResult.Status.PrivacyOptionsUpdated -> CMPConsentResultDto.PrivacyOptionsUpdated
    else -> CMPConsentResultDto.Unexpected
}

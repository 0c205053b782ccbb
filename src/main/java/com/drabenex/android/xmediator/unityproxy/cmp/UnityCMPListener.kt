/*
 * Receives CMP events as DTOs. Each method defaults to doing nothing, so an implementer overrides
 * only the events it needs.
 */
package com.drabenex.android.xmediator.unityproxy.cmp

import com.drabenex.android.xmediator.unityproxy.dto.CMPConsentResultDto
import com.drabenex.android.xmediator.unityproxy.dto.CMPErrorDto

interface UnityCMPListener {

    fun onConsentFormShown() = Unit
    fun onConsentResult(result: CMPConsentResultDto) = Unit
    fun onError(error: CMPErrorDto) = Unit
}

/*
 * Debug settings from the Unity side; debugGeography holds one of the integer codes declared below,
 * and any other code disables the debug geography.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.cmp.CMPDebugSettings

class CMPDebugSettingDto(
    val debugGeography: Int,
) {
    fun toCMPDebugSettings(): CMPDebugSettings = CMPDebugSettings(
        when (debugGeography) {
            EEA -> CMPDebugSettings.DebugGeography.EEA
            NotEEA -> CMPDebugSettings.DebugGeography.NotEEA
            else -> CMPDebugSettings.DebugGeography.Disabled
        }
    )

    companion object {
        const val Disabled = 0
        const val EEA = 1
        const val NotEEA = 2
    }
}

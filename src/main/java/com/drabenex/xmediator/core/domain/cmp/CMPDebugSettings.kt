package com.drabenex.xmediator.core.domain.cmp

/**
 * Makes the consent SDK treat the device as inside or outside the EEA, for testing.
 */
class CMPDebugSettings(val debugGeography: DebugGeography) {
    enum class DebugGeography { Disabled, EEA, NotEEA }
}

package games.my.mrgs.analytics

/**
 * AppsFlyer settings; waitForTCF is how many seconds the start waits for consent from a CMP.
 */
data class MRGSAppsFlyerParams(
    val waitForTCF: Int = 0
)

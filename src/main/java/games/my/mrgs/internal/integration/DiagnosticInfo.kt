package games.my.mrgs.internal.integration

/**
 * A module's part of the integration report.
 */
abstract class DiagnosticInfo {
    abstract fun getIntegrationResult(): String

    abstract fun getRecommendations(): String

    abstract fun getSettingsInfo(): String

    abstract fun hasSettings(): Boolean
}

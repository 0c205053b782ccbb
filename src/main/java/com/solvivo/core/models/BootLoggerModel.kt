/*
 * Serializable logger settings: a type label, log and events URLs, and a severity.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class BootLoggerModel(
    val type: String,
    val logUrl: String,     // URL (string)
    val eventsUrl: String,     // URL (string)
    val severity: String
)

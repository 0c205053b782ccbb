/*
 * Holds the boot configuration decoded with kotlinx.serialization: endpoint URLs and paths,
 * display flags, logger settings, order-validation counts and connection timeouts.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

/**
 * Every property except logger has a default, so missing keys still decode; a payload without
 * logger fails to decode. Connection timeouts default to 30000, other integers to 0, validations
 * to an empty map.
 */
@Serializable
data class BootResponse(
    val solvivoUrl: String = "",
    val sessionPath: String = "",
    val pricePointsPath: String = "",
    val wvUrl: String = "",
    val cancelPath: String = "",
    val orderAwardAckPath: String = "",
    val orderNonAwardAckPath: String = "",
    val fullscreenMode: Boolean = true,
    val useWrapper: Boolean = false,
    val logger: BootLoggerModel,
    val orderValidationTimeout: Int = 0,
    val orderValidationRate: Int = 0,
    val getOrderPath: String = "",
    val orderValidationRetry: Int = 0,
    val connectionRequestTimeout: Int = 30000,
    val connectionResponseTimeout: Int = 30000,
    val validations: Map<String, List<String>> = mapOf()
)

package com.solvivo.core.models

import java.net.URLEncoder

data class BootRequest(
    val environment: String?,
    val checkoutPublicKey: String?,
    val language: String,
    val customerId: String,
    val deviceId: String,
    val screen: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val packageName: String?,
    val sdkV: String,
    val sdkType: String
) {
    fun toQueryString(): String {
        // mapOf keeps insertion order, so the query lists parameters in this order, with platform
        // always "Android".
        val params = mapOf(
            "environment" to environment,
            "checkoutPublicKey" to checkoutPublicKey,
            "platform" to "Android",
            "language" to language,
            "screen" to screen,
            "deviceModel" to deviceModel,
            "deviceManufacturer" to deviceManufacturer,
            "packageName" to packageName,
            "sdkV" to sdkV,
            "sdkType" to sdkType,
            "deviceId" to deviceId,
            "customerId" to customerId
        )

        // A null environment, checkoutPublicKey or packageName still emits its key with an empty
        // value, e.g. "packageName=". Values are URL-encoded, as a device model may hold spaces.
        return params.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value.orEmpty(), "UTF-8")}"
        }
    }
}

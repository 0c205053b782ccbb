/*
 * Does all its work in the constructor. It builds the boot query from ConfigManager's config,
 * device and version data, then fetches and decodes the response and stores it with its logger
 * settings. Finally it completes the loader's boot deferred, which BootRequest awaits. Any network
 * or decoding exception completes the deferred exceptionally instead, so the awaiting caller
 * rethrows it.
 */
package com.solvivo.checkout.e

import com.solvivo.core.config.ConfigManager
import com.solvivo.core.models.BootRequest
import com.solvivo.core.models.BootResponse
import java.util.Locale

/**
 * Fetches the boot configuration when constructed, stores it in ConfigManager and completes the
 * loader's boot with it, or with the failure.
 */
class ConfigBootstrap {
    init {
        val loader = ConfigLoader.instance
        // Read once up front, so the catch completes the same deferred even if BootRequest
        // replaces it meanwhile.
        val boot = loader.boot
        try {
            val device = ConfigManager.deviceInfoModel
            val version = ConfigManager.versionInfoModel
            val request = BootRequest(
                environment = ConfigManager.configModel.environment,
                checkoutPublicKey = ConfigManager.configModel.checkoutPublicKey,
                language = Locale.getDefault().language,
                customerId = ConfigManager.customerId,
                deviceId = device.player_guid,
                screen = "${device.screen.width}x${device.screen.height}",
                deviceModel = device.model,
                deviceManufacturer = device.manufacturer,
                packageName = version.packageName,
                sdkV = version.sdkVersion,
                sdkType = version.sdkType
            )
            val response = ConfigLoader.json.decodeFromString<BootResponse>(
                loader.get("${loader.bootUrl}?${request.toQueryString()}")
            )
            ConfigManager.bootResponse = response
            ConfigManager.bootLoggerModel = response.logger
            // Completed last, so ConfigManager already holds the response when the waiter resumes.
            boot.complete(response)
        } catch (e: Exception) {
            boot.completeExceptionally(e)
        }
    }
}

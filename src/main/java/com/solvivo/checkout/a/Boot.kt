package com.solvivo.checkout.a

import android.content.Context
import com.solvivo.checkout.e.ConfigLoader
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.BootResponse
import com.solvivo.core.models.ConfigModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/**
 * Initializes the configuration, opens a new session for the callback and waits for the boot
 * response that ConfigBootstrap fetches in the background.
 */
class BootRequest(
    private val context: Context,
    private val configModel: ConfigModel,
    private val customerId: String,
    private val platformIntegrationVersion: String,
    private val callback: ICheckoutPurchase
) : () -> Any? {
    override fun invoke(): Any? {
        val boot = CompletableDeferred<BootResponse>()
        ConfigLoader.instance.boot = boot
        ConfigManager.initialize(context, configModel, customerId, platformIntegrationVersion)
        CheckoutSession.instance = CheckoutSession(context, callback)
        return runBlocking { boot.await() }
    }
}

/**
 * A boot response without the server's address is a failed boot.
 */
class BootHandler(private val callback: ICheckoutPurchase) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val response = result as BootResponse
        check(response.solvivoUrl.isNotEmpty()) { "Boot response has no solvivoUrl" }
        Logger.prepare()
        callback.onInitialized()
    }
}

package com.solvivo.checkout.a

import com.solvivo.checkout.e.ConfigLoader
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.OrderResponseModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Registers the purchase's session with the server and makes it the session's current purchase.
 * The result is the intent of the checkout screen for the URL.
 */
class OpenCheckoutRequest(
    private val sessionToken: String,
    private val purchaseId: String,
    private val url: String
) : () -> Any? {
    override fun invoke(): Any? {
        require(sessionToken.isNotEmpty() && purchaseId.isNotEmpty() && url.isNotEmpty()) { "Empty checkout field" }
        val session = checkNotNull(CheckoutSession.instance) { "Not initialized" }
        val loader = ConfigLoader.instance
        val body = buildJsonObject {
            put("sessionToken", sessionToken)
            put("purchaseId", purchaseId)
            put("customerId", ConfigManager.customerId)
        }
        ConfigLoader.json.decodeFromString<OrderResponseModel>(loader.post(loader.endpoint { it.sessionPath }, body.toString()))
        session.currentSession = sessionToken
        session.currentPurchaseId = purchaseId
        return session.checkoutIntent(url)
    }
}

/**
 * Starts the checkout screen; the purchase's outcome reaches the callback when the screen closes.
 */
class OpenCheckoutHandler(private val callback: ICheckoutPurchase) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val session = checkNotNull(CheckoutSession.instance) { "Not initialized" }
        session.prevContext.startActivity(result as android.content.Intent)
    }
}

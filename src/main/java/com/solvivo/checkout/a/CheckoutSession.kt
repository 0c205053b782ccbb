package com.solvivo.checkout.a

import android.content.Context
import android.content.Intent
import com.solvivo.checkout.b.BrowserResolver
import com.solvivo.checkout.e.ConfigLoader
import com.solvivo.core.CheckoutActivity
import com.solvivo.core.constants.ErrorCode
import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.OrderResponseModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The checkout state of one initialization: the game's context and callback, and the purchase that
 * the checkout screen is open for.
 */
class CheckoutSession(val prevContext: Context, val callback: ICheckoutPurchase) {
    @Volatile
    var orderCheckInProgress = false

    @Volatile
    var skipNextCheck = false

    @Volatile
    var currentSession = ""

    @Volatile
    var currentPurchaseId = ""

    fun reportError(code: ErrorCode) {
        ErrorHandler().handle(code, IllegalStateException(code.name))
    }

    /**
     * Acknowledges the award of a paid order to the server, off the calling thread; the callback
     * hears whether the server marked it awarded.
     */
    fun award(orderId: String, publisherTransactionId: String) {
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val loader = ConfigLoader.instance
                val body = buildJsonObject {
                    put("orderId", orderId)
                    put("publisherTransactionId", publisherTransactionId)
                }
                val order = ConfigLoader.json.decodeFromString<OrderResponseModel>(
                    loader.post(loader.endpoint { it.orderAwardAckPath }, body.toString())
                )
                callback.onAwarded(order.status == "awarded")
            } catch (e: Exception) {
                ErrorHandler().handle(ErrorCode.HTTP_AWARD_REQUEST, e)
            }
        }
    }

    /**
     * Whether a browser that can show the checkout in a tab is installed.
     */
    fun checkCapabilities(): Boolean = BrowserResolver.resolve(prevContext) != null

    /**
     * Opens the subscription page in the checkout screen, whose closing then checks no order.
     */
    fun openSubscriptionManager(url: String) {
        skipNextCheck = true
        prevContext.startActivity(checkoutIntent(url))
    }

    fun checkoutIntent(url: String): Intent =
        Intent(prevContext, CheckoutActivity::class.java)
            .putExtra("url_key", url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    companion object {
        @Volatile
        var instance: CheckoutSession? = null
    }
}

package com.solvivo.checkout.a

import com.solvivo.core.models.ErrorMessage
import com.solvivo.core.models.OrderResponseModel

/**
 * Ends the session's order check with a paid order.
 */
class OrderStatusSuccessHandler(private val session: CheckoutSession) : (OrderResponseModel) -> Unit {
    override fun invoke(order: OrderResponseModel) {
        session.orderCheckInProgress = false
        session.callback.onPurchaseSuccess(order)
    }
}

/**
 * Ends the session's order check with a failure.
 */
class OrderStatusFailHandler(private val session: CheckoutSession) : (ErrorMessage) -> Unit {
    override fun invoke(error: ErrorMessage) {
        session.orderCheckInProgress = false
        session.callback.onPurchaseFailed(error)
    }
}

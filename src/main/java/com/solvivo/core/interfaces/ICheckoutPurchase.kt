/*
 * Callbacks a host implements to get checkout results. Initialization, price-point loading,
 * none-awarded reporting and purchase each come as a success and failure pair, and every failure
 * carries an ErrorMessage.
 */
package com.solvivo.core.interfaces

import com.solvivo.core.models.ErrorMessage
import com.solvivo.core.models.OrderResponseModel
import com.solvivo.core.models.PricePointsModel

interface ICheckoutPurchase {
    fun onInitialized()
    fun onInitializeFailed(error: ErrorMessage)
    fun onPricePointsSuccess(pricePoints: PricePointsModel)
    fun onPricePointsFail(error: ErrorMessage)
    fun onAwarded(isAwarded: Boolean)
    fun onNoneAwardedSuccess(orderIds :List<String>)
    fun onNoneAwardedFailed(error: ErrorMessage)
    fun onPurchaseSuccess(order: OrderResponseModel)
    fun onPurchaseFailed(error: ErrorMessage)
}

package com.solvivo.checkout.a

import com.solvivo.core.constants.ErrorCode
import com.solvivo.core.models.ErrorMessage

/**
 * Logs a failure and reports it to the session's callback, through the failure method of the step
 * that the code names.
 */
class ErrorHandler {
    fun handle(code: ErrorCode, e: Exception) {
        Logger.log(2, "ErrorHandler", "ErrorCode: $code [${e.message}]")
        val callback = CheckoutSession.instance?.callback ?: return
        val error = ErrorMessage(code, e.message ?: code.name)
        when (code) {
            ErrorCode.BOOT_INITIALIZATION -> callback.onInitializeFailed(error)
            ErrorCode.HTTP_PRICE_POINTS_REQUEST -> callback.onPricePointsFail(error)
            ErrorCode.HTTP_NONE_AWARDED_REQUEST -> callback.onNoneAwardedFailed(error)
            ErrorCode.HTTP_AWARD_REQUEST -> callback.onAwarded(false)
            ErrorCode.MANAGE_SUBSCRIPTION, ErrorCode.BROWSER_TOGGLE_FAILED -> Unit
            else -> callback.onPurchaseFailed(error)
        }
    }
}

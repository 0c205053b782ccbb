package com.solvivo.checkout.d

import com.solvivo.checkout.e.ConfigLoader
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.constants.ErrorCode
import com.solvivo.core.models.ErrorMessage
import com.solvivo.core.models.OrderResponseModel
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Polls the server for the purchase's order, every orderValidationRate ms, up to
 * orderValidationRetry times after the first try and within orderValidationTimeout ms (0: no
 * limit). A paid order goes to the success callback; an order still unpaid at the end, or a failed
 * request, to the error callback.
 */
class CheckOrderStatusTask(
    private val purchaseId: String,
    private val customerId: String,
    private val sessionToken: String,
    private val errorCallback: (ErrorMessage) -> Unit,
    private val successCallback: (OrderResponseModel) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val order = try {
            val bootResponse = checkNotNull(ConfigManager.bootResponse) { "Not booted" }
            val loader = ConfigLoader.instance
            val url = loader.endpoint { it.getOrderPath } + "?purchaseId=" + encode(purchaseId) +
                "&customerId=" + encode(customerId) + "&sessionToken=" + encode(sessionToken)
            val timeout = bootResponse.orderValidationTimeout.toLong().takeIf { it > 0 } ?: Long.MAX_VALUE
            withTimeoutOrNull(timeout) {
                var attempt = 0
                while (true) {
                    val order = ConfigLoader.json.decodeFromString<OrderResponseModel>(loader.get(url))
                    if (order.status == "paid" || attempt++ >= bootResponse.orderValidationRetry) {
                        return@withTimeoutOrNull order
                    }
                    delay(bootResponse.orderValidationRate.toLong())
                }
                @Suppress("UNREACHABLE_CODE")
                null
            }
        } catch (e: Exception) {
            errorCallback(ErrorMessage(ErrorCode.HTTP_ORDER_STATUS_REQUEST, e.message ?: e.toString()))
            return
        }
        if (order?.status == "paid") {
            successCallback(order)
        } else {
            errorCallback(ErrorMessage(ErrorCode.ORDER_NOT_PAID, "Order of purchase $purchaseId is not paid"))
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}

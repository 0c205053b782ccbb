package com.solvivo.core.models

import kotlinx.serialization.Serializable

/**
 * An order as the checkout server reports it; status is "pending", "paid" or "awarded".
 */
@Serializable
data class OrderResponseModel(
    val orderId: String,
    val purchaseId: String,
    val status: String
)

/*
 * Price points from the server; a missing list decodes as empty, which PricePointsHandler rejects.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class PricePointsModel(
    val pricePoints: List<PricePoint> = listOf()
) {
    @Serializable
    data class PricePoint(
        val id: String,
        val price: String,
        val currency: String
    )
}

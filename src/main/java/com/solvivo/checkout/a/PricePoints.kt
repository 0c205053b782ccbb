/*
 * PricePointsRequest fetches and decodes the customer's price points from the path that the boot
 * response names. PricePointsHandler takes that result, throws on an empty list and passes the
 * rest to the callback.
 */
package com.solvivo.checkout.a

import com.solvivo.checkout.e.ConfigLoader
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.PricePointsModel
import java.net.URLEncoder

object PricePointsRequest : () -> Any? {
    override fun invoke(): Any? {
        val loader = ConfigLoader.instance
        // Needs a finished boot, because endpoint throws when no boot response is stored.
        val url = loader.endpoint { it.pricePointsPath } + "?customerId=" + URLEncoder.encode(ConfigManager.customerId, "UTF-8")
        return ConfigLoader.json.decodeFromString<PricePointsModel>(loader.get(url))
    }
}

/**
 * An empty list of price points is a failure.
 */
class PricePointsHandler(private val callback: ICheckoutPurchase) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val pricePoints = result as PricePointsModel
        check(pricePoints.pricePoints.isNotEmpty()) { "No price points" }
        callback.onPricePointsSuccess(pricePoints)
    }
}

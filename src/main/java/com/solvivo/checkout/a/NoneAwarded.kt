/*
 * NoneAwardedRequest fetches the customer's order list as a JSON array of strings, and
 * NoneAwardedHandler casts that same result back to a list and passes it to the callback's success
 * method.
 */
package com.solvivo.checkout.a

import com.solvivo.checkout.e.ConfigLoader
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.interfaces.ICheckoutPurchase
import java.net.URLEncoder

/**
 * Asks the server for the customer's paid orders that were never acknowledged as awarded.
 */
object NoneAwardedRequest : () -> Any? {
    override fun invoke(): Any? {
        val loader = ConfigLoader.instance
        // Encoding keeps characters such as & or spaces in the id from breaking the query string.
        val url = loader.endpoint { it.orderNonAwardAckPath } + "?customerId=" + URLEncoder.encode(ConfigManager.customerId, "UTF-8")
        return ConfigLoader.json.decodeFromString<List<String>>(loader.get(url))
    }
}

class NoneAwardedHandler(private val callback: ICheckoutPurchase) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        callback.onNoneAwardedSuccess(result as List<String>)
    }
}

package com.solvivo.checkout.a

import com.solvivo.core.config.ConfigManager
import com.solvivo.core.interfaces.ICheckoutPurchase

class BrowserToggleRequest(private val isExternal: Boolean) : () -> Any? {
    override fun invoke(): Any? = isExternal
}

/**
 * CheckoutActivity reads ConfigManager.useExternalBrowser to send the checkout URL to an external
 * browser instead of a tab, so the toggle is kept there.
 */
class BrowserToggleHandler(private val callback: ICheckoutPurchase) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        ConfigManager.useExternalBrowser = result as Boolean
        Logger.log(4, "BrowserToggleHandler", "External browser: $result")
    }
}

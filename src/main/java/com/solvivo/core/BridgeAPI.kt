/*
 * Exposes the checkout SDK to a host app: init stores the host's ICheckoutPurchase callback and
 * starts a boot request. Later calls either go straight to the shared CheckoutSession.instance or
 * run a request and handler pair in the background through runRequest. Background failures go to
 * ErrorHandler with a per-operation ErrorCode, while direct session calls catch and log their own
 * failures. One of the init overloads must run first, because several methods read the lateinit
 * callback.
 */
package com.solvivo.core

import android.content.Context
import com.solvivo.checkout.a.BootHandler
import com.solvivo.checkout.a.BootRequest
import com.solvivo.checkout.a.BrowserToggleHandler
import com.solvivo.checkout.a.BrowserToggleRequest
import com.solvivo.checkout.a.CheckoutSession
import com.solvivo.checkout.a.ErrorHandler
import com.solvivo.checkout.a.Logger
import com.solvivo.checkout.a.NoneAwardedHandler
import com.solvivo.checkout.a.NoneAwardedRequest
import com.solvivo.checkout.a.OpenCheckoutHandler
import com.solvivo.checkout.a.OpenCheckoutRequest
import com.solvivo.checkout.a.PricePointsHandler
import com.solvivo.checkout.a.PricePointsRequest
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.constants.ErrorCode
import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.ConfigModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BridgeAPI {

    companion object {
        const val TAG = "BridgeAPI"
    }

    /**
     * Created on the first failure in runRequest and reused for every later one.
     */
    private val errorHandler: ErrorHandler by lazy { ErrorHandler() }

    /**
     * Set by init; reading it earlier, for example in award's failure path or when building a
     * handler, throws UninitializedPropertyAccessException.
     */
    lateinit var callback: ICheckoutPurchase

    // Runs the request off the main thread, passes its result to the handler and reports failures under the given code
    private fun runRequest(
        request: () -> Any?,
        handler: (Any?) -> Unit,
        errorCode: ErrorCode
    ) {
        // A fresh scope per call is never kept or cancelled, so the work outlives this object, and
        // the handler also runs on this background thread.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // Because the handler call sits inside the try, an exception thrown while handling
                // the result is reported under the same code as a failed request.
                handler(request())
            } catch (e: Exception) {
                errorHandler.handle(errorCode, e)
            }
        }
    }

    fun award(orderId: String, publisherTransactionId: String) {
        Logger.prepare()

        try {
            // Runs on the caller's thread; with no session the call does nothing and the callback
            // hears nothing.
            CheckoutSession.instance?.award(orderId, publisherTransactionId)
        } catch (e: Exception) {
            Logger.log(
                2,
                TAG,
                "ErrorCode: ${ErrorCode.HTTP_AWARD_REQUEST} [${e.message}]\n${e.stackTraceToString()}"
            )

            // The callback hears only failures from this method.
            callback.onAwarded(false)
        }
    }

    fun checkCapabilities(): Boolean? {
        return try {
            // Returns null both when there is no session and when the check throws, so null does
            // not tell the two apart.
            CheckoutSession.instance?.checkCapabilities()
        } catch (e: Exception) {
            Logger.log(
                2,
                TAG,
                "checkCapabilities(): ${e.message}\n${e.stackTraceToString()}"
            )

            null
        }
    }

    fun getNoneAwarded() {
        Logger.prepare()

        runRequest(NoneAwardedRequest, NoneAwardedHandler(callback), ErrorCode.HTTP_NONE_AWARDED_REQUEST)
    }

    fun getPricePoints() {
        Logger.prepare()

        runRequest(PricePointsRequest, PricePointsHandler(callback), ErrorCode.HTTP_PRICE_POINTS_REQUEST)
    }

    fun getSdkVersion(): String? {
        // No session means no version at all, even though the version text does not depend on the
        // session.
        CheckoutSession.instance ?: return null

        val platformIntegrationVersion = ConfigManager.platformIntegrationVersion

        // A non-empty ConfigManager.platformIntegrationVersion is appended in parentheses after
        // the SDK version.
        return if (platformIntegrationVersion != "") "v1.2.1 ($platformIntegrationVersion)" else "v1.2.1"
    }

    fun init(
        context: Context,
        configModel: ConfigModel,
        customerId: String,
        callback: ICheckoutPurchase
    ) {
        // Delegates with an empty integration version.
        this.init(context, configModel, customerId, "", callback)
    }

    fun openCheckout(
        sessionToken: String,
        purchaseId: String,
        url: String
    ) {
        Logger.prepare()

        runRequest(OpenCheckoutRequest(sessionToken, purchaseId, url), OpenCheckoutHandler(callback), ErrorCode.PURCHASE_FAILED)
    }

    fun openSubscriptionManager(url: String) {
        Logger.prepare()

        try {
            // Failures are logged only; no callback is made.
            CheckoutSession.instance?.openSubscriptionManager(url)
        } catch (e: Exception) {
            Logger.log(
                2,
                TAG,
                "ErrorCode: ${ErrorCode.MANAGE_SUBSCRIPTION} [${e.message}]\n${e.stackTraceToString()}"
            )
        }
    }

    fun useExternalBrowser(isExternal: Boolean) {
        // Unlike the other request methods, this one skips Logger.prepare.
        runRequest(BrowserToggleRequest(isExternal), BrowserToggleHandler(callback), ErrorCode.BROWSER_TOGGLE_FAILED)
    }

    fun init(
        context: Context,
        configModel: ConfigModel,
        customerId: String,
        platformIntegrationVersion: String,
        callback: ICheckoutPurchase
    ) {
        // The callback is stored before the boot request starts, so later handlers and award's
        // failure path can use it.
        this.callback = callback

        Logger.prepare()

        runRequest(
            BootRequest(context, configModel, customerId, platformIntegrationVersion, callback),
            BootHandler(callback),
            ErrorCode.BOOT_INITIALIZATION
        )
    }
}

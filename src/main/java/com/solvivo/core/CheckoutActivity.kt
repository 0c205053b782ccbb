/*
 * Hosts a checkout URL in a browser on behalf of the session. onCreate reads the URL from the
 * url_key extra and either hands it to an outside browser with ACTION_VIEW or binds a Custom Tabs
 * service through BrowserServiceConnection, choosing full screen from the boot response. The
 * window is made transparent so only the browser shows. The first onResume directly follows
 * creation, and any later one makes the activity finish. onDestroy then unbinds the service,
 * destroys any TWA launcher and, unless CheckoutSession says to skip it or a check is already
 * running, starts a background order status check.
 */
package com.solvivo.core

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsSession
import com.solvivo.checkout.a.BrowserServiceConnection
import com.solvivo.checkout.a.CheckoutSession
import com.solvivo.checkout.a.LazyFactoryInitializer
import com.solvivo.checkout.a.Logger
import com.solvivo.checkout.a.OrderStatusFailHandler
import com.solvivo.checkout.a.OrderStatusSuccessHandler
import com.solvivo.checkout.b.BrowserResolver
import com.solvivo.checkout.d.CheckOrderStatusTask
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.constants.ErrorCode
import com.google.androidbrowserhelper.trusted.TwaLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CheckoutActivity : ComponentActivity() {
    /**
     * Not set in this class; onDestroy destroys it if present.
     */
    var twaLauncher: TwaLauncher? = null
    /**
     * Records whether the first onResume has happened; kept only in memory, not in the saved
     * state.
     */
    private var resumed = false
    var customTabsSession: CustomTabsSession? = null
    /**
     * Not set to true in this class; onDestroy unbinds only when it is true and a connection is
     * stored.
     */
    var serviceBound = false
    var serviceConnection: BrowserServiceConnection? = null
    var skipOrderCheck = false

    val pendingRequests = mutableSetOf<Any>()

    val lazyFactory by lazy(LazyFactoryInitializer(this))

    companion object {
        private const val TAG = "CheckoutActivity"
    }

    /**
     * Needs a live CheckoutSession and a browser package resolved from its prevContext. If either
     * is missing, it finishes the activity, reports BROWSER_DISABLED_OR_NOT_AVAILABLE (only when a
     * session exists) and binds nothing.
     */
    private fun openBrowser(url: String, enforceFullScreen: Boolean) {
        val checkoutSessionInstance = CheckoutSession.instance

        val packageName = checkoutSessionInstance?.let { BrowserResolver.resolve(it.prevContext) }
            ?: run {
                finish()

                CheckoutSession.instance?.reportError(ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE)

                return
            }

        val urlDeepLink = Uri.parse(url)

        // Keeps only the host and forces https, dropping any path, query and port from the
        // checkout URL.
        val origin = Uri.parse("https://${urlDeepLink.host}")

        Logger.log(4, TAG, "Available Browser: $packageName")

        val serviceConnection = BrowserServiceConnection(
            this,
            enforceFullScreen,
            origin,
            urlDeepLink,
            url
        )

        // Stored before binding so onDestroy can unbind the same connection.
        this.serviceConnection = serviceConnection

        // The boolean result of the bind is not checked.
        CustomTabsClient.bindCustomTabsService(
            this,
            packageName,
            serviceConnection
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        Logger.log(4, "CheckoutActivity.onCreate", "Browser activity created")

        Logger.log(4, "CheckoutActivity.handleIntent", "Intent handler triggered")

        // An intent carrying data finishes the activity at once without opening anything.
        if (intent.data != null) {
            this.finish()
        } else {
            val urlDeepLink = intent.getStringExtra("url_key")

            // The URL is removed from the intent once it has been read.
            intent.removeExtra("url_key")

            if (urlDeepLink != null) {
                // While the host asks for an external browser (BridgeAPI.useExternalBrowser sets
                // ConfigManager.useExternalBrowser), the URL goes to a plain ACTION_VIEW from the
                // session's earlier context instead of a bound browser tab.
                if (ConfigManager.useExternalBrowser) {
                    val redirectIntent = Intent(Intent.ACTION_VIEW)

                    redirectIntent.data = Uri.parse(urlDeepLink)

                    // With no session or no prevContext the URL is dropped; this activity stays
                    // open until a later onResume or destroy.
                    CheckoutSession.instance?.prevContext?.startActivity(redirectIntent)
                } else {
                    val bootResponse = ConfigManager.bootResponse

                    // Full screen is the default: the non-fullscreen path is taken only when a
                    // boot response exists and its fullscreenMode is false.
                    if (bootResponse != null && !bootResponse.fullscreenMode) {
                        Logger.log(
                            4,
                            "CheckoutActivity.handleIntent",
                            "Attempting to open secured browser: $urlDeepLink"
                        )

                        openBrowser(urlDeepLink, false)
                    } else {
                        Logger.log(
                            4,
                            "CheckoutActivity.handleIntent",
                            "Attempting to open TWA secured browser: $urlDeepLink"
                        )

                        openBrowser(urlDeepLink, true)
                    }
                }
            } else {
                // With no URL the error is reported, and the activity is not finished here.
                CheckoutSession.instance?.reportError(ErrorCode.BROWSER_COULD_NOT_BE_OPENED)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Both the flag and the stored connection must be present.
        if (serviceBound && serviceConnection != null) {
            try {
                serviceConnection?.let {
                    unbindService(it)

                    serviceBound = false
                    // References are cleared only after a successful unbind; if unbindService
                    // throws, they keep their values.
                    serviceConnection = null
                    customTabsSession = null

                    Logger.log(
                        4,
                        "CheckoutActivity.unbindService",
                        "Service unbound successfully and references cleared"
                    )
                }
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Service already unbound or was not bound", e)
            }
        }

        twaLauncher?.destroy()

        val checkoutSessionInstance = CheckoutSession.instance

        // Returns with no check when there is no session or a check has already started, so
        // repeated destroys don't launch a second task.
        if (checkoutSessionInstance == null || checkoutSessionInstance.orderCheckInProgress) {
            return
        }

        // The skip flag is consumed: it suppresses only this one check and is reset before the
        // next destroy.
        if (checkoutSessionInstance.skipNextCheck) {
            checkoutSessionInstance.skipNextCheck = false
            checkoutSessionInstance.orderCheckInProgress = false
        } else {
            // Set before launching, so a destroy that arrives while the task runs exits at the
            // guard above.
            checkoutSessionInstance.orderCheckInProgress = true

            val sessionToken = checkoutSessionInstance.currentSession

            val purchaseId = checkoutSessionInstance.currentPurchaseId

            val customerId = ConfigManager.customerId

            val successCallback = OrderStatusSuccessHandler(checkoutSessionInstance)

            val errorCallback = OrderStatusFailHandler(checkoutSessionInstance)

            Logger.log(
                4,
                "SessionService.checkOrderStatus",
                "Checking order status - PurchaseID: $purchaseId, PlayerID: $customerId"
            )

            // The task runs in a new, unowned scope on the Default dispatcher, so it continues
            // after this activity is gone and reports through the two handlers.
            CoroutineScope(Dispatchers.Default).launch(
                block = CheckOrderStatusTask(
                    purchaseId,
                    customerId,
                    sessionToken,
                    errorCallback,
                    successCallback
                )
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Only the superclass runs; getIntent is not replaced, so a new URL delivered here is not
        // opened.
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        Logger.log(4, "CheckoutActivity.onResume", "Browser activity resumed")

        // The first resume directly follows onCreate; any later resume means the activity is back
        // in front.
        if (!resumed) {
            resumed = true

            return
        }

        Logger.log(4, "CheckoutActivity.onResume", "Browser closed or minimized. Canceling purchase.")

        // Finishing leads to onDestroy, which runs the order status check unless the session skips
        // it.
        this.finish()
    }
}

/*
 * Drives BridgeAPI end to end under Robolectric against a local CheckoutServer. The server is
 * started once for the class, and its address is handed to the bridge through the solvivo.bootUrl
 * system property. Each test boots the bridge with a fresh activity and consumes onInitialized, so
 * the recording callback then holds only the test's own callbacks, read in arrival order. Checkout
 * tests take the intent the bridge starts for CheckoutActivity, build that activity themselves,
 * and inspect the browser intent it starts. installBrowser registers a fake browser for the tests
 * that need one, and clearBrowsers removes it after each test.
 */
package com.solvivo.core

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.support.customtabs.ICustomTabsService
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import checkoutserver.CheckoutServer
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.constants.ErrorCode
import com.solvivo.core.models.BootRequest
import com.solvivo.core.models.ConfigModel
import com.solvivo.core.models.ErrorMessage
import com.solvivo.core.models.OrderResponseModel
import com.solvivo.core.models.PricePointsModel
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BridgeAPITest {
    private val callback = RecordingCallback()
    private val bridge = BridgeAPI()
    private lateinit var game: Activity

    @Before
    fun boot() {
        // The toggle is reset here because it lives on ConfigManager, not on the bridge instance.
        // The external-browser test turns it on, and it would otherwise carry into later tests.
        ConfigManager.useExternalBrowser = false
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The fourth argument is the suffix that getSdkVersion reports in parentheses, as in
        // "v1.2.1 (unity-2.0)".
        bridge.init(game, ConfigModel("pk_test_fabletown", "sandbox"), "player-1", "unity-2.0", callback)
        callback.expect("onInitialized")
    }

    @After
    fun clearBrowsers() {
        // Removing the package means a test that skips installBrowser sees no browser, so
        // checkCapabilities gives false.
        shadowOf(game.packageManager).removePackage(BROWSER)
    }

    /**
     * Registers BROWSER both as a handler of http VIEW intents and as the provider of the custom
     * tabs connection service. It then answers a bind to that service with a Binder wrapping a
     * proxy interface.
     */
    private fun installBrowser() {
        val packageManager = shadowOf(game.packageManager)
        packageManager.addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = BROWSER; name = "Main" } }
        )
        packageManager.addResolveInfoForIntent(
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = BROWSER; name = "Tabs" } }
        )
        // The browser's tab service answers every call with true.
        val service = Proxy.newProxyInstance(ICustomTabsService::class.java.classLoader, arrayOf(ICustomTabsService::class.java)) { _, method, _ ->
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        } as ICustomTabsService
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(BROWSER, "Tabs"),
            object : Binder() {
                // Binder clients call queryLocalInterface in asInterface, so returning the proxy
                // here lets the client call it directly, with no transactions.
                override fun queryLocalInterface(descriptor: String) = service
            }
        )
    }

    /**
     * Opens the checkout for a new purchase and returns the checkout screen's intent.
     */
    private fun openCheckout(purchaseId: String): Intent {
        // The checkout screen may start after this call returns. The loop therefore polls the
        // game's started activities every 50 ms, giving up after about five seconds.
        bridge.openCheckout("token-$purchaseId", purchaseId, "https://pay.example/checkout?purchase=$purchaseId")
        repeat(100) {
            // This return leaves openCheckout from inside the repeat lambda, which Kotlin allows
            // because repeat is inline.
            shadowOf(game).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        error("The checkout screen was not started")
    }

    @Test
    fun bootReportsInitializedAndItsFailures() {
        assertEquals("v1.2.1 (unity-2.0)", bridge.getSdkVersion())
        // The boot response stored in ConfigManager must come from the local server.
        assertEquals(server.baseUrl, ConfigManager.bootResponse!!.solvivoUrl)

        // This init omits the version suffix. The server rejects the unknown key with a 401, and
        // the test expects that status to appear in the error message.
        bridge.init(game, ConfigModel("pk_unknown", "sandbox"), "player-1", callback)
        val error = callback.expect("onInitializeFailed") as ErrorMessage
        assertEquals(ErrorCode.BOOT_INITIALIZATION, error.code)
        assertTrue(error.message, error.message.contains("401"))

        // Values with spaces and an ampersand check that toQueryString encodes them. An unencoded
        // "AT&T" would split at the & and lose "T" from deviceManufacturer.
        val query = BootRequest("sandbox", "pk", "en", "player-1", "d1", "1080x2400", "Pixel 7 Pro", "AT&T", null, "1.2.1", "unity")
            .toQueryString()
        val boot = Uri.parse("https://boot.example/boot?$query")
        assertEquals("Pixel 7 Pro", boot.getQueryParameter("deviceModel"))
        assertEquals("AT&T", boot.getQueryParameter("deviceManufacturer"))
    }

    @Test
    fun pricePointsComeFromTheServer() {
        bridge.getPricePoints()
        val pricePoints = callback.expect("onPricePointsSuccess") as PricePointsModel
        assertEquals(listOf("gems_100", "gems_550"), pricePoints.pricePoints.map { it.id })
    }

    @Test
    fun checkoutOpensTheUrlInATabAndAnUnpaidOrderFailsThePurchase() {
        installBrowser()
        assertEquals(true, bridge.checkCapabilities())
        val intent = openCheckout("p-unpaid")
        val url = Uri.parse(intent.getStringExtra("url_key"))
        // setup runs the activity through create, start and resume, and idling the looper lets
        // posted work start the tab.
        val controller = Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()

        val tab = shadowOf(controller.get()).nextStartedActivity
        assertEquals(url, tab.data)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertTrue(controller.get().serviceBound)

        // Coming back from the browser closes the screen, which checks the order.
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        // The order was never paid on the server, so the check after destroy is expected to report
        // ORDER_NOT_PAID.
        assertEquals(ErrorCode.ORDER_NOT_PAID, (callback.expect("onPurchaseFailed") as ErrorMessage).code)
    }

    @Test
    fun aPaidOrderSucceedsAndIsAwardedOnce() {
        val intent = openCheckout("p-paid")
        // Marks the order paid directly in the server's memory, since nothing in this flow pays
        // it.
        server.orders.values.single { it.purchaseId == "p-paid" }.status = "paid"
        bridge.getNoneAwarded()
        // single fails unless exactly one paid, unawarded order exists for this customer.
        val orderId = (callback.expect("onNoneAwardedSuccess") as List<*>).single()

        Robolectric.buildActivity(CheckoutActivity::class.java, intent).create().destroy()
        // Without a browser, the screen first reports a failure. The order check after destroy
        // then reports success, and both callbacks come in this order.
        callback.expect("onPurchaseFailed") // no browser is installed
        val order = callback.expect("onPurchaseSuccess") as OrderResponseModel
        assertEquals(orderId, order.orderId)

        bridge.award(order.orderId, "tx-1")
        assertEquals(true, callback.expect("onAwarded"))
        // The first award turned the order from paid to awarded, so the server refuses this second
        // one, and onAwarded gets false.
        bridge.award(order.orderId, "tx-1")
        assertEquals(false, callback.expect("onAwarded"))
        bridge.getNoneAwarded()
        // Awarded orders are no longer paid, so the non-awarded list comes back empty.
        assertEquals(emptyList<String>(), callback.expect("onNoneAwardedSuccess"))
    }

    @Test
    fun checkoutFailsWithAnEmptyFieldOrWithoutABrowser() {
        assertEquals(false, bridge.checkCapabilities())
        // An empty URL fails the purchase before any screen is started.
        bridge.openCheckout("token", "p-empty", "")
        assertEquals(ErrorCode.PURCHASE_FAILED, (callback.expect("onPurchaseFailed") as ErrorMessage).code)

        // With no browser installed, create alone must finish the screen and report
        // BROWSER_DISABLED_OR_NOT_AVAILABLE.
        val activity = Robolectric.buildActivity(CheckoutActivity::class.java, openCheckout("p-nobrowser")).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE, (callback.expect("onPurchaseFailed") as ErrorMessage).code)
    }

    @Test
    fun theExternalBrowserToggleSendsTheUrlToTheGamesContext() {
        bridge.useExternalBrowser(true)
        // The setting may be applied off the calling thread, so the test waits up to about five
        // seconds for ConfigManager to show it.
        repeat(100) { if (!ConfigManager.useExternalBrowser) Thread.sleep(50) }
        val intent = openCheckout("p-external")
        val url = Uri.parse(intent.getStringExtra("url_key"))
        Robolectric.buildActivity(CheckoutActivity::class.java, intent).create()

        // With the external browser enabled, the VIEW intent is started from the game activity
        // rather than from CheckoutActivity.
        val view = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.data)
    }

    @Test
    fun theSubscriptionManagerOpensWithoutAnOrderCheck() {
        bridge.openSubscriptionManager("https://pay.example/subscriptions")
        val intent = shadowOf(game).nextStartedActivity
        assertEquals("https://pay.example/subscriptions", intent.getStringExtra("url_key"))

        Robolectric.buildActivity(CheckoutActivity::class.java, intent).create().destroy()
        callback.expect("onPurchaseFailed") // no browser is installed
        // Waits 300 ms to confirm that no order-check callback follows for the subscription
        // manager.
        assertTrue(callback.isQuiet())
        assertFalse(com.solvivo.checkout.a.CheckoutSession.instance!!.skipNextCheck)
    }

    @Test
    fun noSdkVersionBeforeASessionExists() {
        // Clearing the shared session makes even a new BridgeAPI report null for both the version
        // and the capabilities, rather than false.
        com.solvivo.checkout.a.CheckoutSession.instance = null
        assertNull(BridgeAPI().getSdkVersion())
        assertNull(bridge.checkCapabilities())
    }

    companion object {
        private const val BROWSER = "org.example.browser"
        private lateinit var server: CheckoutServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = CheckoutServer().start()
            // Set before any test boots, so every boot request goes to the local server.
            System.setProperty("solvivo.bootUrl", server.baseUrl + "/boot")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }
}

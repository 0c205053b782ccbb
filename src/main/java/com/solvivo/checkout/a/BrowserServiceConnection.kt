package com.solvivo.checkout.a

import android.content.ComponentName
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.solvivo.core.CheckoutActivity

/**
 * Once the browser's tab service is bound, opens the checkout URL full screen through the
 * activity's TwaLauncher, or else in a plain custom tab of the bound session.
 */
class BrowserServiceConnection(
    private val activity: CheckoutActivity,
    private val enforceFullScreen: Boolean,
    private val origin: Uri,
    private val urlDeepLink: Uri,
    private val url: String
) : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        activity.serviceBound = true
        client.warmup(0)
        val session = client.newSession(null)
        activity.customTabsSession = session
        Logger.log(4, "BrowserServiceConnection", "Opening $url from $origin in ${name.packageName}")
        if (enforceFullScreen) {
            activity.lazyFactory.launch(urlDeepLink)
        } else {
            CustomTabsIntent.Builder(session).build().launchUrl(activity, urlDeepLink)
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        activity.serviceBound = false
        activity.customTabsSession = null
    }
}

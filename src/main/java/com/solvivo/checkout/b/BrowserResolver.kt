package com.solvivo.checkout.b

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient

/**
 * Finds the package of a browser that serves custom tabs, preferring the default browser; null when
 * there is none.
 */
object BrowserResolver {
    fun resolve(context: Context): String? = CustomTabsClient.getPackageName(context, null)
}

/*
 * Stand-in for androidbrowserhelper's TwaLauncher, which no reachable registry serves: it opens the
 * URL full screen in a custom tab of the default browser, through androidx.browser, instead of a
 * Trusted Web Activity.
 */
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

class TwaLauncher(private val context: Context) {
    private var destroyed = false

    fun launch(url: Uri) {
        if (destroyed) return
        CustomTabsIntent.Builder().build().launchUrl(context, url)
    }

    fun destroy() {
        destroyed = true
    }
}

package com.solvivo.checkout.a

import com.google.androidbrowserhelper.trusted.TwaLauncher
import com.solvivo.core.CheckoutActivity

/**
 * Makes the activity's TwaLauncher on first use and keeps it on the activity, which destroys it.
 */
class LazyFactoryInitializer(private val activity: CheckoutActivity) : () -> TwaLauncher {
    override fun invoke(): TwaLauncher = TwaLauncher(activity).also { activity.twaLauncher = it }
}

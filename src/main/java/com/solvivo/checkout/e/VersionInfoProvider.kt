/*
 * Builds version info from the context's package name plus a fixed SDK version and type.
 */
package com.solvivo.checkout.e

import android.content.Context
import com.solvivo.core.models.VersionInfoModel

object VersionInfoProvider {
    fun get(context: Context): VersionInfoModel =
        VersionInfoModel(packageName = context.packageName, sdkVersion = "1.2.1", sdkType = "android")
}

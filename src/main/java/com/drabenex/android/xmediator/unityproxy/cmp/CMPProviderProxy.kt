/*
 * Static entry points, visible to Java as static methods, that forward CMP operations to the
 * provider returned by XMediatorAds.getCMPProvider(). Listener registration and consent gathering
 * are queued on the main-thread executor and return at once. Privacy-form availability, showing
 * the form and reset run on the calling thread. Each registered listener is wrapped in a
 * CMPBackgroundListener, so its callbacks are delivered through the background executor.
 */
package com.drabenex.android.xmediator.unityproxy.cmp

import android.app.Activity
import android.content.Context
import com.drabenex.android.xmediator.unityproxy.dto.CMPDebugSettingDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.util.concurrent.Executor

object CMPProviderProxy {

    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private var mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun addListener(listener: UnityCMPListener) {
        runAsyncOnMainThread {
            XMediatorAds.getCMPProvider().addListener(
                CMPBackgroundListener(
                    listener,
                    backgroundThreadExecutor
                )
            )
        }
    }

    @JvmStatic
    fun gatherConsent(
        activity: Activity,
        isChildDirected: Boolean,
        cmpDebugSettingDto: CMPDebugSettingDto?,
    ) {
        runAsyncOnMainThread {
            XMediatorAds.getCMPProvider().gatherConsent(
                activity = activity,
                isChildDirected = isChildDirected,
                debugSettings = cmpDebugSettingDto?.toCMPDebugSettings()
            )
        }
    }

    @JvmStatic
    fun isPrivacyFormAvailable(context: Context): Boolean {
        return XMediatorAds.getCMPProvider().isPrivacyFormAvailable(context)
    }

    @JvmStatic
    fun showPrivacyForm(activity: Activity, callback: UnityShowPrivacyFormCallback) {
        // A null cmpError gives the callback a null error; otherwise the callback receives only
        // the error's reason text.
        XMediatorAds.getCMPProvider().showPrivacyForm(activity) { cmpError ->
            callback.onComplete(error = cmpError?.reason)
        }
    }

    @JvmStatic
    fun reset(activity: Activity) {
        XMediatorAds.getCMPProvider().reset(activity)
    }

    private fun runAsyncOnMainThread(block: () -> Unit) {
        mainThreadExecutor.execute(block)
    }
}

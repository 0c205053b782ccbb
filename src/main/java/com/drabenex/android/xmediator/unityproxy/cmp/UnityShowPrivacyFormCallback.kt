/*
 * Receives the outcome of showing the privacy form: null, or the error's reason.
 */
package com.drabenex.android.xmediator.unityproxy.cmp

interface UnityShowPrivacyFormCallback {
    fun onComplete(error: String?)
}

/*
 * Adapts the core CMP listener for the Unity side. Each event is converted to a DTO where one
 * exists and is forwarded to the wrapped UnityCMPListener through the supplied executor, so the
 * thread that raises the event only queues the work.
 */
package com.drabenex.android.xmediator.unityproxy.cmp

import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.xmediator.core.domain.cmp.CMPConsentResult
import com.drabenex.xmediator.core.domain.cmp.CMPError
import com.drabenex.xmediator.core.domain.cmp.CMPProviderService
import java.util.concurrent.Executor

class CMPBackgroundListener(
    private val unityCMPListener: UnityCMPListener,
    private val backgroundThreadExecutor: Executor,
) : CMPProviderService.Listener {

    override fun onConsentFormShown() {
        runOnBackgroundThread {
            unityCMPListener.onConsentFormShown()
        }
    }

    override fun onConsentResult(result: CMPConsentResult) {
        runOnBackgroundThread {
            // The DTO conversion runs inside the queued task, on the executor's thread, not on the
            // thread that raised the event.
            unityCMPListener.onConsentResult(result.toDto())
        }
    }

    override fun onError(error: CMPError) {
        runOnBackgroundThread {
            unityCMPListener.onError(error.toDto())
        }
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute(block)
    }
}

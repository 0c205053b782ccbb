/*
 * Hands out a single consent provider, created on first request and then shared by all callers.
 */
package com.weldedor.android.xmediator.core.api

import com.drabenex.xmediator.core.domain.cmp.CMPProviderService
import com.weldedor.android.xmediator.core.internal.ConsentSdkCMPProvider

object XMediatorAds {
    private val cmpProvider: CMPProviderService by lazy { ConsentSdkCMPProvider() }

    @JvmStatic
    fun getCMPProvider(): CMPProviderService = cmpProvider
}

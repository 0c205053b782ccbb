/*
 * Turns a two-argument billing callback into a coroutine resume, passing the BillingResult and the
 * optional BillingConfig together as one BillingConfigResult.
 */
package games.my.mrgs.internal.store.google

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class BillingConfigListener(
    private val continuation: Continuation<BillingConfigResult>
) : Function2<BillingResult, BillingConfig?, Unit> {
    override fun invoke(result: BillingResult, config: BillingConfig?) {
        continuation.resume(BillingConfigResult(result, config))
    }
}

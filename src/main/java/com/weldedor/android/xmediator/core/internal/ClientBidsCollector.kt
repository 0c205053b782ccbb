/*
 * Collects client-side bids for one placement by running each eligible instance request
 * concurrently and merging the results into one list. RealClientBidsCollector picks the requests,
 * starts one TimedClientBidRequest for each in the caller's scope and waits for all of them. Each
 * timed request bounds a ClientBidLoader with the client-bid timeout and turns a timeout into a
 * single Timeout result. The loader resolves the bid handler and times its bid call, then asks the
 * shared ClientBidContext to load one bid per bid slot of the placement.
 */
package com.weldedor.android.xmediator.core.internal

import android.os.SystemClock
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.lang.ref.WeakReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

internal class RealClientBidsCollector(
    private val bidContext: ClientBidContext,
    private val slots: ArrayList<InstanceRequest>,
) {
    /**
     * Only client-bidding and client-aggregator requests that list bid slots for the context's
     * placement are kept; if none are kept, an empty list is returned and nothing is started.
     */
    suspend fun collect(scope: CoroutineScope): List<ClientBidResult> {
        val relevant = slots.filter { it.type == InstanceType.CLIENT_BIDDING || it.type == InstanceType.CLIENT_AGGREGATOR }
            .filter { it.bidSlots?.containsKey(bidContext.placement) == true }

        return relevant.map {
            val request = TimedClientBidRequest(bidContext, it)
            // Every request is started before any is awaited, so the total wait is close to the
            // slowest request, not the sum of all of them.
            scope.async { request.execute() }
        }
            .awaitAll()
            .flatten()
            .let { results ->
                if (XMediatorToggles.filterSkippedClientBids) {
                    results.filter {
                        val result = it.result
                        !(result is Either.Error && result.error is InstanceError.Skipped)
                    }
                } else {
                    results
                }
            }
    }
}

private class TimedClientBidRequest(
    private val bidContext: ClientBidContext,
    private val request: InstanceRequest,
) {
    /**
     * A timeout yields one Timeout result whose duration is the full timeout, however many slots
     * the request had.
     */
    suspend fun execute(): List<ClientBidResult> =
        withTimeoutOrNull(ClientTimeouts.clientBid.timeoutMs) {
            ClientBidLoader(bidContext, request).load()
        } ?: run {
            // The first slot of the first bid-slot entry stands for the whole request in the
            // timeout result.
            val slot = request.bidSlots!!.values.first().first()
            listOf(
                ClientBidResult(
                    InstanceIdentifier(request.networkName, request.instanceName, slot),
                    InstanceError.Timeout.error(),
                    ClientTimeouts.clientBid.timeoutMs.milliseconds,
                )
            )
        }

    private data class BatchRequest(
        val slots: List<BidSlot>,
        val request: InstanceRequest,
        val network: ClientBidderNetwork,
        val timeMs: Long,
    )

    private class ClientBidLoader(
        private val bidContext: ClientBidContext,
        private val request: InstanceRequest,
    ) {
        suspend fun load(): List<ClientBidResult> {
            val adapter = bidContext.loadBidHandler(request.placementName)
            val handler = if (adapter is Either.Success) adapter.value else null
            // Only the time spent bidding is kept; the bid's own result is not used here.
            val elapsed = handler?.let {
                val timer = bidContext.simpleTimer
                val start = SystemClock.uptimeMillis()
                // The bid gets a copy of the request's extras with the full bid-slot map added
                // under bid_slots, so the request's own extras stay unchanged.
                it.bid(
                    bidRequest = BidRequestParams(
                        networkName = request.placementName,
                        instanceId = request.instanceName,
                        extras = request.extras.toMutableMap()
                            .apply { request.bidSlots?.let { this["bid_slots"] = it } },
                    ),
                    application = bidContext.application,
                    activityRef = WeakReference(
                        bidContext.activityProvider.provide(),
                    ),
                )
                (timer.now() - start).milliseconds
            }
            // A missing handler, or a network that is not a ClientBidderNetwork, ends in a single
            // InvalidClassname result with zero duration.
            val network = (handler?.network as? ClientBidderNetwork)
                .takeIf { request.bidSlots != null }
                ?: return listOf(
                    ClientBidResult(
                        InstanceIdentifier(request.networkName, request.instanceName, request.bidSlots!!.values.first().first()),
                        InstanceError.InvalidClassname.error(),
                        0.milliseconds,
                    )
                )
            // Only the entry keyed by the context's placement is used, and each batch carries the
            // measured bid time in whole milliseconds.
            val requests = request.bidSlots?.filterKeys { it == bidContext.placement }
                ?.map {
                    val timeMs = elapsed?.inWholeMilliseconds ?: 0
                    BatchRequest(it.value, request, network, timeMs)
                }
            // One loadBid call is made per slot, so bid slots {placement: [s1, s2]} give two
            // results; if no entry matches, the result is an empty list.
            return requests?.map {
                it.slots.map { slot ->
                    bidContext.loadBid(
                        bidderNetwork = it.network,
                        slot = slot,
                        request = it.request,
                        timeMs = it.timeMs,
                    )
                }
            }?.flatten().orEmpty()
        }
    }
}

/*
 * Records ICheckoutPurchase callbacks into a blocking queue, so a test thread can wait for
 * callbacks delivered from other threads. expect takes the next callback, asserts its name and
 * returns its argument. Tests must therefore consume callbacks in exactly the order they arrive.
 */
package com.solvivo.core

import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.ErrorMessage
import com.solvivo.core.models.OrderResponseModel
import com.solvivo.core.models.PricePointsModel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals

/**
 * Keeps each callback as its method's name and argument, in arrival order.
 */
class RecordingCallback : ICheckoutPurchase {
    private val events = LinkedBlockingQueue<Pair<String, Any?>>()

    /**
     * Waits up to ten seconds, then fails the test instead of returning null.
     */
    fun next(): Pair<String, Any?> = events.poll(10, TimeUnit.SECONDS) ?: error("No callback arrived")

    fun expect(name: String): Any? = next().also { assertEquals(name, it.first) }.second

    /**
     * Returns true when nothing arrives within 300 ms. An event that does arrive is removed from
     * the queue and lost.
     */
    fun isQuiet(): Boolean = events.poll(300, TimeUnit.MILLISECONDS) == null

    /**
     * onInitialized has no argument, so null is stored with its name.
     */
    override fun onInitialized() { events.add("onInitialized" to null) }
    override fun onInitializeFailed(error: ErrorMessage) { events.add("onInitializeFailed" to error) }
    override fun onPricePointsSuccess(pricePoints: PricePointsModel) { events.add("onPricePointsSuccess" to pricePoints) }
    override fun onPricePointsFail(error: ErrorMessage) { events.add("onPricePointsFail" to error) }
    override fun onAwarded(isAwarded: Boolean) { events.add("onAwarded" to isAwarded) }
    override fun onNoneAwardedSuccess(orderIds: List<String>) { events.add("onNoneAwardedSuccess" to orderIds) }
    override fun onNoneAwardedFailed(error: ErrorMessage) { events.add("onNoneAwardedFailed" to error) }
    override fun onPurchaseSuccess(order: OrderResponseModel) { events.add("onPurchaseSuccess" to order) }
    override fun onPurchaseFailed(error: ErrorMessage) { events.add("onPurchaseFailed" to error) }
}

/*
 * Loads the value for a key through the receiver, then stores it under that key in the cache map.
 */
package com.weldedor.android.xmediator.core.internal

internal suspend fun CacheOwner.fillCache(key: String) {
    // The map is captured before loading, so the value lands in the map that was current at start
    val map = cache
    val value = load(key)
    map.put(key, value)
}

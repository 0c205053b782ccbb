package com.weldedor.android.xmediator.core.internal

/**
 * Owns a cache of values by key and loads a value for a key.
 */
internal interface CacheOwner {
    val cache: MutableMap<String, Any?>

    suspend fun load(key: String): Any?
}

/*
 * Implements Store for Google Play billing, and its main job here is to fetch and cache the
 * billing country code. The client is created once at construction; if that throws, billing stays
 * null and isAvailable reports false. getCountryCode returns the cached code when it is set, and
 * otherwise fetches it under a Mutex so only one request runs at a time. getLasKnownCountryCode
 * only reads the cache.
 */
package games.my.mrgs.internal.store.google

import android.content.Context

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.store.Store
import games.my.mrgs.internal.store.StoreId
import games.my.mrgs.internal.utils.unwrapCancellationException

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GoogleStore(val context: Context) : Store {

    override val id: StoreId = StoreId.GOOGLE_PLAY_STORE

    private val billing: BillingClient?
    private val lock = Mutex()

    /**
     * Written only from a received billing config and never cleared, so once set it short-circuits
     * every later call.
     */
    private var countryCode: String? = null

    init {
        billing = try {
            BillingClient(context)
        } catch (cause: Exception) {
            MRGSLog.d("MRGSGoogleStore(core) couldn't create google billing: $cause")
            null
        }
    }

    override suspend fun isAvailable(): Boolean {
        return billing?.isAvailable() ?: false
    }

    override suspend fun getCountryCode(): String? {
        countryCode?.let {
            return it
        }
        if (!isAvailable()) {
            return countryCode
        }

        return lock.withLock {
            // Another caller may have fetched the code while we waited for the lock
            countryCode?.let {
                return@withLock it
            }
            if (!isAvailable()) {
                return@withLock countryCode
            }
            runCatching {
                // A 10 s timeout is caught by runCatching, logged in onFailure, then rethrown to
                // the caller by getOrThrow.
                withTimeout(10_000) {
                    billing?.getBillingConfigAsync()?.let { billingConfigResult ->
                        billingConfigResult.result?.let {
                            MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync result: ${it.responseCode}, ${it.debugMessage}")
                        }
                        billingConfigResult.config?.let {
                            MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync config: ${it.countryCode}")
                            countryCode = it.countryCode
                        }
                    }
                    // Result of the block: the code just stored, or null when no config arrived,
                    // since the cache was still null on entry.
                    countryCode
                }
            }.onFailure { cause ->
                MRGSLog.d("Couldn't request google billing country code: ${cause.unwrapCancellationException()}")
            }.apply {
                // Runs after success or failure alike, so the connection is closed after each
                // attempt; an error from endConnection itself is swallowed.
                billing?.run {
                    runCatching { endConnection() }
                }
            }.getOrThrow()
        }
    }

    override fun getLasKnownCountryCode(): String? {
        return countryCode
    }
}

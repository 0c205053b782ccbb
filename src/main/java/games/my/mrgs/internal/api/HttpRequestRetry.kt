/*
 * Holds the retry policy for HTTP requests. A new Configuration allows three retries, retries 5xx
 * responses, and retries exceptions other than cancellations and timeouts. Delays grow
 * exponentially. The setters replace the three policy lambdas, and the last call wins.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.internal.utils.isTimeoutException
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.math.pow

internal class HttpRequestRetry {

  class DelayContext(
    val request: HttpRequest,
    val response: HttpResponse?,
    val cause: Throwable?,
  )

  class ShouldRetryContext(
    val retryCount: Int,
  )

  class Configuration {
    var maxRetries: Int = 3

    init {
      retryOnServerErrors()

      retryOnException()

      exponentialDelay()
    }

    fun noRetry() {
      maxRetries = 0;
      shouldRetry = { _, _, _ -> false }
      shouldRetryOnException = { _, _, _ -> false }
    }

    fun retryIf(block: (ShouldRetryContext.(HttpRequest, HttpResponse) -> Boolean)) {
      shouldRetry = block
    }

    fun retryOnServerErrors() {
      retryIf { _, response ->
        response.code() in 500..599
      }
    }

    fun retryOnException(retryOnTimeout: Boolean = false) {
      // A timeout is retried only when retryOnTimeout is true. Any CancellationException is never
      // retried, and every other exception is retried.
      retryOnExceptionIf { _, _, cause ->
        if (isTimeoutException(cause)) retryOnTimeout else cause !is CancellationException
      }
    }

    fun retryOnExceptionIf(block: (ShouldRetryContext.(HttpRequest, Throwable) -> Boolean)) {
      shouldRetryOnException = block
    }

    fun delayMillis(block: (DelayContext.(Int) -> Long)) {
      delayMillis = block
    }

    fun exponentialDelay(base: Double = 2.0, maxDelayMs: Long = 30000L) {
      check(base > 0)
      check(maxDelayMs > 0)

      // The power is truncated before scaling. With base 2, retry 1 gives 2000 ms, retry 3 gives
      // 8000 ms, and retry 5 gives 32000 ms, which is clamped to 30000. With base 1.5, retry 1
      // truncates to 1, giving 1000 ms.
      delayMillis { retry ->
         min(base.pow(retry).toLong() * 1000L, maxDelayMs)
      }
    }

    /**
     * These are lateinit, but the init block assigns all three. Reading them never fails, even on
     * a configuration built without a block.
     */
    internal lateinit var shouldRetry: ShouldRetryContext.(HttpRequest, HttpResponse) -> Boolean
    internal lateinit var shouldRetryOnException: ShouldRetryContext.(HttpRequest, Throwable) -> Boolean
    internal lateinit var delayMillis: DelayContext.(Int) -> Long
  }
}

/*
 * Adds a User-Agent header and a fresh unique request id to each request, then runs the chain in a
 * loop until a response or exception no longer qualifies for retry. The policy comes from the
 * request's own retry configuration, or otherwise from this interceptor's configuration. Between
 * attempts the thread sleeps for the configured delay, and after a response the request id is
 * swapped for a new one. The swap also records the previous id and the failure reason.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.MRGS
import games.my.mrgs.internal.utils.ThreadUtils

/**
 * Sets unique request id for each request
 * Sets user agent for each request
 * Executes http request with retries
 */
internal class RetryRequestInterceptorV2(
  block : HttpRequestRetry.Configuration.() -> Unit = {}
) : Interceptor {

  private val retryConfig = HttpRequestRetry.Configuration()

  init {
    retryConfig.apply(block)
  }

  override fun intercept(chain: Interceptor.Chain): HttpResponse {
    var request = withRequestId(withUserAgent(chain.request()))

    // Both shouldRetry checks receive chain.request(), the incoming request without the added
    // headers, not the rebuilt one.
    val retryCfg = chain.request().retryConfiguration?: retryConfig
    val maxRetries = retryCfg.maxRetries

    val startTime = System.currentTimeMillis()

    var response: HttpResponse? = null
    var exception: Throwable? = null
    // Counts retries already made, so maxRetries 3 allows up to four attempts.
    var retryCount = 0

    while (true) {
      try {
        response = chain.proceed(request)
        exception = null

        // Не ретраимся, если для этого нет причин
        if (retryCount >= maxRetries || !retryCfg.shouldRetry(HttpRequestRetry.ShouldRetryContext(retryCount), chain.request(), response)) {
          // The start time is taken before the first attempt, so these timestamps span all retries
          // and sleeps.
          return response.newBuilder()
            .startTimeDirty(startTime)
            .endTimeDirty(System.currentTimeMillis())
            .build()
        }
      } catch (ex: Throwable) {
        // Kept so the delay lambda can see the cause of the last failure. The response of an
        // earlier attempt is dropped, so neither the delay nor the id swap sees it.
        exception = ex
        response = null

        // Проверяем условие и выкидываем исключение, если запросы более не собираемся
        if (retryCount >= maxRetries || !retryCfg.shouldRetryOnException(HttpRequestRetry.ShouldRetryContext(retryCount), chain.request(), ex)) {
          // Rethrows the original exception unchanged once retries are exhausted or the policy
          // declines.
          throw ex
        }
      }

      // Если дошли сюда, значит ретраимся
      retryCount++

      ThreadUtils.sleepSafe(
        retryCfg.delayMillis.invoke(
          HttpRequestRetry.DelayContext(
            chain.request(),
            response = response,
            cause = exception,
          ),
          retryCount
        )
      )

      // При необходимости генерируем новый ид запроса и сбрасываем старый
      if (response != null) {
        // swapRequestId always builds a new request, so every retry that follows a response
        // carries a new id.
        swapRequestId(request, response)?.let { newRequest ->
          request = newRequest
        }
      }
    }
  }

  private fun withUserAgent(request: HttpRequest): HttpRequest {
    return request.newBuilder()
      .addHeader("User-Agent", "MRGSHTTPRequest")
      .build()
  }

  private fun withRequestId(request: HttpRequest): HttpRequest {
    val requestIdHeader = "mrgs-request-unique-id"
    return request.newBuilder()
      .addHeader(requestIdHeader, MRGS.generateUniqueId())
      .build()
  }

  private fun swapRequestId(request: HttpRequest, response: HttpResponse): HttpRequest? {
    // Reset request id header if already added
    val requestIdHeader = "mrgs-request-unique-id"

    // Removing the old id before newBuilder copies the headers keeps the new request from carrying
    // two unique-id headers.
    val requestIdHeaderPair = request.headers().find { it.first == requestIdHeader }
    if (requestIdHeaderPair != null) {
      request.headers.remove(requestIdHeaderPair)
    }

    // Failure reason
    val failureReason = "code: ${response.code()} message: ${response.message()}"

    // Drop the previous id and reason of an earlier swap, so the new request carries one of each
    request.headers.removeAll { it.first == "mrgs-previous-request-identifier" || it.first == "mrgs-previous-request-fail-reason" }

    // Add previous request id to the new request
    return request.newBuilder()
      .addHeader(requestIdHeader, MRGS.generateUniqueId())
      .addHeader("mrgs-previous-request-identifier", requestIdHeaderPair?.second ?: "")
      .addHeader("mrgs-previous-request-fail-reason", failureReason)
      .build()
  }
}

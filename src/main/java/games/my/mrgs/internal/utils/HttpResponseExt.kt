/*
 * Extension helpers on HttpResponse that produce readable error text, the server time in
 * milliseconds, and request durations.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.internal.api.HttpResponse

import org.json.JSONObject

/**
 * Uses the first usable source: a non-empty JSON "error" field, then the status message, then the
 * code with the raw body. For example, code 500 with an empty message and body "oops" gives "code:
 * 500, message: oops".
 */
internal fun HttpResponse.getErrorMessage(): String {
    val body = body()
    if (!body.isNullOrEmpty()) {
        try {
            val errorMessage = JSONObject(body).getString("error")
            if (errorMessage.isNotEmpty()) {
                return errorMessage
            }
        } catch (cause: Exception) {}
    }

    val statusMessage = message()
    if (!statusMessage.isNullOrEmpty()) {
        return statusMessage
    }

    return "code: ${code()}, message: ${if (body.isNullOrEmpty()) "Unknown error." else body}"
}

@Throws(Exception::class)
internal fun HttpResponse.serverTimeOrException(): Long {
    val json = checkNotNull(body())
    val ts = JSONObject(json).getLong("ts")
    // "ts" is in seconds, so 1234 becomes 1234000 ms. A null body or a missing key throws.
    return ts * 1000
}

internal fun HttpResponse.tookTime(): Long = endTime() - startTime()

internal fun HttpResponse.tookTimeDirty(): Long {
    val time = endTimeDirty() - startTimeDirty()
    // A zero or negative span becomes -1.
    return if (time <= 0) -1L else time
}

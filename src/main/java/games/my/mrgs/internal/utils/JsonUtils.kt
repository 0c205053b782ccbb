/*
 * Converts org.json trees into plain Kotlin maps and lists, and reads optional fields that return
 * null rather than a default when the key is absent.
 */
package games.my.mrgs.internal.utils

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toMap(): Map<String, Any?> {
    val map: MutableMap<String, Any?> = HashMap(this.length())
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = unwrapJsonValue(opt(key))
    }
    return map
}

internal fun JSONArray.toList(): List<Any?> {
    val list: MutableList<Any?> = ArrayList(length())
    for (i in 0 until length()) {
        list.add(unwrapJsonValue(opt(i)))
    }
    return list
}

private fun unwrapJsonValue(value: Any?): Any? {
    // Recurses so that nested objects and arrays become maps and lists at every depth, and
    // JSONObject.NULL becomes Kotlin null.
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toList()
        else -> value
    }
}

internal fun JSONObject.optStringOrNull(name: String): String? {
    return if (has(name)) optString(name) else null
}

internal fun JSONObject.optBooleanOrNull(name: String): Boolean? {
    // A present key whose value is neither a Boolean nor a case-insensitive "true"/"false" string,
    // such as 1 or "yes", also yields null.
    return if (has(name)) opt(name).toBoolean() else null
}

private fun Any?.toBoolean(): Boolean? {
    return when {
        this is Boolean -> this
        this is String && "true".equals(this, true) -> true
        this is String && "false".equals(this, true) -> false
        else -> null
    }
}

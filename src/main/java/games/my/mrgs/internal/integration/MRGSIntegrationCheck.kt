package games.my.mrgs.internal.integration

import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one DiagnosticInfo of each type, made on first request through its no-argument
 * constructor, private or not.
 */
object MRGSIntegrationCheck {
    private val infos = ConcurrentHashMap<Class<*>, DiagnosticInfo>()

    @JvmStatic
    fun <T : DiagnosticInfo> getDiagnosticInfo(type: Class<T>): T =
        type.cast(infos.computeIfAbsent(type) {
            type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        })
}

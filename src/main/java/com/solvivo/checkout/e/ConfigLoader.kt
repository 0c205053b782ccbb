package com.solvivo.checkout.e

import com.solvivo.core.config.ConfigManager
import com.solvivo.core.models.BootResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json

/**
 * Talks to the checkout server. The boot address comes from checkout.properties on the class path;
 * a system property of the same name with the prefix "solvivo." overrides it.
 */
class ConfigLoader private constructor() {
    val bootUrl: String
        get() = System.getProperty("solvivo.bootUrl") ?: settings.getProperty("bootUrl")

    /**
     * Completed by ConfigBootstrap with the boot response or its failure. BootRequest sets a new
     * one before each initialization.
     */
    @Volatile
    var boot = CompletableDeferred<BootResponse>()

    private val settings = Properties().apply {
        ConfigLoader::class.java.getResourceAsStream("/checkout.properties")?.use { load(it) }
    }

    /**
     * The address of one of the paths that the boot response names.
     */
    fun endpoint(path: (BootResponse) -> String): String {
        val bootResponse = checkNotNull(ConfigManager.bootResponse) { "Not booted" }
        return bootResponse.solvivoUrl + path(bootResponse)
    }

    fun get(url: String): String = request("GET", url, null)

    fun post(url: String, body: String): String = request("POST", url, body)

    private fun request(method: String, url: String, body: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        val bootResponse = ConfigManager.bootResponse
        connection.connectTimeout = bootResponse?.connectionRequestTimeout ?: 30000
        connection.readTimeout = bootResponse?.connectionResponseTimeout ?: 30000
        connection.requestMethod = method
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code from $method $url")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        val instance: ConfigLoader by lazy { ConfigLoader() }

        val json = Json { ignoreUnknownKeys = true }
    }
}

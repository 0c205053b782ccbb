/*
 * Stand-in for the checkout server, a billing service that can't be had here. It serves the boot
 * configuration for its known public keys, the price points of checkout-server.json, and orders it
 * keeps in memory: a session opens an order as pending, and nothing here ever pays it. An order
 * that is paid can be awarded once; the paid ones not yet awarded are listed as non-awarded.
 * It listens on localhost only, on the given port or a free one.
 */
package checkoutserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CheckoutServer(port: Int = 0) {
    class Order(val orderId: String, val purchaseId: String, val sessionToken: String, val customerId: String) {
        @Volatile
        var status = "pending"

        fun toJson() = buildJsonObject {
            put("orderId", JsonPrimitive(orderId))
            put("purchaseId", JsonPrimitive(purchaseId))
            put("status", JsonPrimitive(status))
        }.toString()
    }

    val orders = ConcurrentHashMap<String, Order>()

    private val data = Json.parseToJsonElement(
        CheckoutServer::class.java.getResource("/checkoutserver/checkout-server.json")!!.readText()
    ).jsonObject
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    val baseUrl: String get() = "http://localhost:${server.address.port}"

    init {
        route("/boot") { query, _ ->
            val keys = data.getValue("publicKeys").jsonArray.map { it.jsonPrimitive.content }
            if (query["checkoutPublicKey"] !in keys) return@route 401 to """{"error":"unknown public key"}"""
            200 to JsonObject(data.getValue("boot").jsonObject + ("solvivoUrl" to JsonPrimitive(baseUrl))).toString()
        }
        route("/price-points") { _, _ -> 200 to buildJsonObject { put("pricePoints", data.getValue("pricePoints")) }.toString() }
        route("/session") { _, body ->
            val fields = listOf("sessionToken", "purchaseId", "customerId").map { body[it].orEmpty() }
            if (fields.any { it.isEmpty() }) return@route 400 to """{"error":"missing field"}"""
            val order = Order(UUID.randomUUID().toString(), fields[1], fields[0], fields[2])
            orders[order.orderId] = order
            200 to order.toJson()
        }
        route("/order") { query, _ ->
            val order = orders.values.firstOrNull {
                it.purchaseId == query["purchaseId"] && it.customerId == query["customerId"] && it.sessionToken == query["sessionToken"]
            } ?: return@route 404 to """{"error":"no such order"}"""
            200 to order.toJson()
        }
        route("/award") { _, body ->
            val order = orders[body["orderId"]] ?: return@route 404 to """{"error":"no such order"}"""
            synchronized(order) {
                if (order.status != "paid") return@route 409 to """{"error":"order is ${order.status}"}"""
                order.status = "awarded"
            }
            200 to order.toJson()
        }
        route("/non-awarded") { query, _ ->
            200 to JsonArray(orders.values.filter { it.customerId == query["customerId"] && it.status == "paid" }
                .map { JsonPrimitive(it.orderId) }).toString()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(path: String, handle: (Map<String, String>, Map<String, String>) -> Pair<Int, String>) {
        server.createContext(path) { exchange: HttpExchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val text = exchange.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) mapOf() else Json.parseToJsonElement(text).jsonObject.mapValues { it.value.jsonPrimitive.content }
            val (code, response) = handle(query, body)
            val bytes = response.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}

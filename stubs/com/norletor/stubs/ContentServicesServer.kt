/*
 * Serves GET /widgets and /widgets/{id} on a loopback port the system picks, and answers 401
 * whenever the Authorization header differs from the current token. A listing page holds two
 * widgets, and pageToken is just the start index: with five widgets the next tokens are 2, 4, then
 * none.
 */
package com.norletor.stubs

import com.google.gson.Gson
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetQueryResponse
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the content services REST server: answers the widget store's two calls
 * (GET widgets, GET widgets/{id}) from the catalogue, on a free loopback port, page by page, and
 * only for requests that carry the access token it was given.
 */
class ContentServicesServer(
    private val catalogue: WidgetCatalogue,
    private val accessToken: () -> String?
) {
    private val pageSize = 2
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * Every request path it was asked, in order.
     */
    val requests = mutableListOf<String>()

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/widgets") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun reset() = synchronized(requests) { requests.clear() }

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        synchronized(requests) { requests += uri.toString() }
        if (exchange.requestHeaders.getFirst("Authorization") != accessToken()) {
            return send(exchange, 401, """{"error":"unauthorized"}""")
        }
        val query = uri.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val id = uri.path.removePrefix("/widgets").removePrefix("/")
        if (id.isEmpty()) {
            val start = query["pageToken"]?.toIntOrNull() ?: 0
            val page = catalogue.widgets.drop(start).take(pageSize)
            val next = (start + pageSize).takeIf { it < catalogue.widgets.size }?.toString()
            send(exchange, 200, gson.toJson(CsWidgetQueryResponse(page.map { it.entry }, next)))
        } else {
            val widget = catalogue.widgets.firstOrNull { it.entry.widgetId == id }
                ?: return send(exchange, 404, """{"error":"no such widget"}""")
            val packages = widget.packages.map { catalogue.csPackage(widget, it) }
            send(exchange, 200, gson.toJson(CsWidgetResponse(widget.entry, packages)))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

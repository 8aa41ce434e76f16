// Stand-in for the plan web server (it can't be had here): a small HTTP server on a loopback port
// that answers the two paths RalveRaApi and KarooRalveRaApi call. For each deviceToken it returns
// the plan file of that name from the folder it is given, as it is; 404 NO_PLAN when there is none.
// Point the app at it with the system property ralvera.baseUrl = baseUrl.
package planserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class PlanServer(private val folder: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        listOf("/api/deviceplan", "/api/deviceplanv2").forEach { path ->
            server.createContext(path) { exchange -> exchange.use { answer(it) } }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val token = exchange.requestURI.rawQuery.orEmpty().split("&")
            .map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == "deviceToken" && it.size == 2 }
            ?.let { URLDecoder.decode(it[1], "UTF-8") }
        // Only a file directly in the folder is served, so a token can't reach outside it.
        val plan = folder.listFiles()?.firstOrNull { it.isFile && it.name == token }
        val (code, body) = when {
            exchange.requestMethod != "GET" -> 405 to ""
            plan != null -> 200 to plan.readText()
            else -> 404 to """{"error":"NO_PLAN","message":"No plan for today"}"""
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}

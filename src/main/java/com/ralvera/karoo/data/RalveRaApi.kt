/*
 * Fetches a device's plan with an HTTP GET and returns the raw response text, leaving parsing to
 * the caller.
 */
package com.ralvera.karoo.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object RalveRaApi {
    suspend fun fetchPlan(deviceToken: String): String {
        if (deviceToken.isBlank()) {
            throw IllegalArgumentException("Device token is empty")
        }

        // The token is trimmed before URL-encoding, so surrounding whitespace never reaches the
        // query.
        val encoded = URLEncoder.encode(deviceToken.trim(), "UTF-8")
        // The base URL can be overridden through the ralvera.baseUrl system property.
        val conn = URL("${System.getProperty("ralvera.baseUrl", "https://plans.example")}/api/deviceplan?deviceToken=$encoded&format=watch")
            .openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", "RalveRa-Karoo")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cache-Control", "no-cache")

            val code = conn.responseCode
            // Error responses are read from errorStream, so their body can go into the exception
            // message or the NO_PLAN check; a null stream becomes an empty string.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { stream -> BufferedReader(InputStreamReader(stream)).use { it.readText() } }
                .orEmpty()

            return when {
                // A missing plan is reported as 404 with a NO_PLAN body; hand it back to the caller
                code == 404 && body.contains("\"NO_PLAN\"") -> body
                code !in 200..299 -> throw IllegalStateException("HTTP $code: $body")
                else -> body
            }
        } finally {
            // Runs on both the return path and the throw path, releasing the connection.
            conn.disconnect()
        }
    }
}

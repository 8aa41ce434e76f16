/*
 * Fetches a plan as text by sending a GET request through the Karoo system's HTTP proxy and
 * suspending until the proxy reports a completed response. fetchPlan builds the URL from the token
 * and an optional base-URL override, then hands it to makeRequest. It maps the status code: 2xx
 * bodies and 404 "NO_PLAN" bodies are returned, and every other code becomes an IOException.
 * makeRequest turns the proxy's consumer callbacks into a single suspended result, with a
 * 30-second limit, and unregisters the consumer however the wait ends.
 */
package com.ralvera.karoo.data

import android.util.Log
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.OnHttpResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.timeout
import java.io.IOException
import java.net.URLEncoder
import kotlin.time.Duration.Companion.seconds

/**
 * Routes RalveRa requests through the Karoo system's HTTP proxy ([KarooSystemService.addConsumer])
 * and waits for the [HttpResponseState.Complete] response.
 */
object KarooRalveRaApi {
    private const val TAG = "RalveRa"

    suspend fun fetchPlan(
        karooSystem: KarooSystemService,
        deviceToken: String,
    ): String {
        // A blank or whitespace-only token fails with IllegalArgumentException before any request
        // is made.
        require(deviceToken.isNotBlank()) { "Device token is empty" }

        // Trimming first keeps surrounding whitespace out of the query, and encoding escapes
        // characters such as & or = so the token cannot break the query string apart.
        val encodedToken = URLEncoder.encode(deviceToken.trim(), "UTF-8")
        // The host can be overridden through the ralvera.baseUrl JVM system property, and the
        // default host is used otherwise.
        val urlString = "${System.getProperty("ralvera.baseUrl", "https://www.ralvera.com")}/api/deviceplanv2?deviceToken=$encodedToken&format=watch"

        // The device token is a credential, so it is masked in the log.
        Log.d(TAG, "Karoo proxy request: https://www.ralvera.com/api/deviceplanv2?deviceToken=***&format=watch")

        val resp = makeRequest(
            karooSystem = karooSystem,
            url = urlString,
        )

        // A missing body becomes an empty string, so the checks below and the returned value never
        // deal with null.
        val bodyStr = resp.body?.toString(Charsets.UTF_8) ?: ""
        Log.d(TAG, "Karoo proxy status=${resp.statusCode}")
        Log.d(TAG, "Karoo proxy body=$bodyStr")

        // A 404 whose body contains "NO_PLAN" means there is no plan, not a failure, and the
        // caller must look for that marker itself; for example, 404 with {"error":"NO_PLAN"} is
        // returned, while 404 with "not found" throws.
        if (resp.statusCode == 404 && bodyStr.contains("\"NO_PLAN\"")) {
            return bodyStr
        }

        // Any other code outside 200..299, such as 301 or 500, becomes an IOException carrying the
        // code and body.
        if (resp.statusCode !in 200..299) {
            throw IOException("Karoo proxy HTTP ${resp.statusCode}: $bodyStr")
        }

        return bodyStr
    }

    private suspend fun makeRequest(
        karooSystem: KarooSystemService,
        url: String,
    ): HttpResponseState.Complete {
        return callbackFlow {
            val request = OnHttpResponse.MakeHttpRequest(
                method = "GET",
                url = url,
                headers = mapOf(
                    "User-Agent" to "RalveRa-Karoo",
                    "Accept" to "application/json",
                    "Cache-Control" to "no-cache",
                ),
                waitForConnection = false,
            )

            // An error from the proxy closes the flow with an IOException, which single() rethrows
            // to the caller.
            val consumerId = karooSystem.addConsumer<OnHttpResponse>(
                request,
                onError = { message ->
                    Log.e(TAG, "Karoo proxy error: $message")
                    close(IOException("Karoo proxy error: $message"))
                },
            ) { response ->
                val state = response.state
                // Intermediate states are ignored; once Complete is sent, close() ends the flow so
                // single() can return that one value.
                if (state is HttpResponseState.Complete) {
                    Log.d(TAG, "Karoo proxy response received")
                    trySend(state)
                    close()
                }
            }

            // Removing the consumer on close, timeout or cancellation keeps finished requests from
            // staying registered with the Karoo system.
            awaitClose { karooSystem.removeConsumer(consumerId) }
        }.timeout(30.seconds).catch { e ->
            if (e is TimeoutCancellationException) {
                // Wrapping the timeout as IOException lets callers treat it like any other proxy
                // network failure.
                throw IOException("Karoo proxy request timed out", e)
            }

            throw e
        }.single()
    }
}

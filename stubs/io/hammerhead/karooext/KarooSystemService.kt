// Stand-in for the Karoo system (a device that can't be had here): only the members this project
// calls, plus the host's part (companion) that a start example or a test uses to drive it.
package io.hammerhead.karooext

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.KarooEffect
import io.hammerhead.karooext.models.OnHttpResponse
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.StreamState
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

/**
 * The context is never used: instead of binding to the Karoo system service as the library does,
 * connect's result comes only from the companion's reachable flag.
 */
class KarooSystemService(context: Context) {
    class Consumer(val type: Class<*>, val params: Any?, val onError: ((String) -> Unit)?, val onEvent: (Any) -> Unit)

    private val consumers = ConcurrentHashMap<String, Consumer>()

    @Volatile
    var connected = false
        private set

    val hardwareType: HardwareType get() = hardware

    /** Reports on the main looper whether the system is reached. */
    fun connect(onConnection: (Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            connected = reachable
            if (connected) live += this
            onConnection(connected)
        }
    }

    fun disconnect() {
        connected = false
        live -= this
        consumers.clear()
    }

    inline fun <reified T : Any> addConsumer(
        params: Any? = null,
        noinline onError: ((String) -> Unit)? = null,
        noinline onEvent: (T) -> Unit,
    ): String = register(Consumer(T::class.java, params, onError) { onEvent(it as T) })

    @PublishedApi
    internal fun register(consumer: Consumer): String {
        val id = UUID.randomUUID().toString()
        consumers[id] = consumer
        (consumer.params as? OnHttpResponse.MakeHttpRequest)?.let { request -> thread { perform(id, request) } }
        return id
    }

    fun removeConsumer(consumerId: String) {
        consumers.remove(consumerId)
    }

    /** Prints the effect and keeps it for the host; true while connected. */
    fun dispatch(effect: KarooEffect): Boolean {
        println("Karoo dispatch: $effect")
        dispatched += effect
        return connected
    }

    /** The HTTP proxy: makes the request and answers the consumer that asked for it. */
    private fun perform(consumerId: String, request: OnHttpResponse.MakeHttpRequest) {
        // waitForConnection is ignored, and the request is sent at once from this process. The
        // Karoo system would send it over its own connection and could hold it until one is
        // available.
        val response = try {
            val conn = URL(request.url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = request.method
                request.headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
                val code = conn.responseCode
                val body = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
                OnHttpResponse(HttpResponseState.Complete(code, body))
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            consumers[consumerId]?.onError?.invoke(e.toString())
            return
        }
        consumers[consumerId]?.onEvent?.invoke(response)
    }

    private fun deliver(type: Class<*>, event: Any, wanted: (Any?) -> Boolean) {
        consumers.values.filter { it.type == type && wanted(it.params) }.forEach { it.onEvent(event) }
    }

    /** The host's part: what the device itself would do. */
    companion object {
        const val ELAPSED_TIME = "TYPE_ELAPSED_TIME_ID"
        const val ELAPSED_TIME_FIELD = "FIELD_ELAPSED_TIME_ID"

        /** Whether connect reaches the system; a test may set false. */
        @Volatile
        var reachable = true

        @Volatile
        var hardware = HardwareType.KAROO

        /** Every effect dispatched, in order. */
        val dispatched = CopyOnWriteArrayList<KarooEffect>()

        private val live = CopyOnWriteArraySet<KarooSystemService>()

        /** The ride state reported to every connected consumer of RideState. */
        fun rideState(state: RideState) = live.forEach { it.deliver(RideState::class.java, state) { true } }

        /** The elapsed-time stream, in milliseconds. */
        fun elapsedTime(ms: Long) {
            val event = OnStreamState(StreamState.Streaming(DataPoint(ELAPSED_TIME, mapOf(ELAPSED_TIME_FIELD to ms.toDouble()))))
            live.forEach { service ->
                service.deliver(OnStreamState::class.java, event) { (it as? OnStreamState.StartStreaming)?.dataTypeId == ELAPSED_TIME }
            }
        }
    }
}

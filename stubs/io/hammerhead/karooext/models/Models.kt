// Stand-in for the Karoo system's models (see KarooSystemService): only the members the project uses.
package io.hammerhead.karooext.models

interface KarooEffect

enum class HardwareType { K2, KAROO }

data class InRideAlert(
    val id: String,
    val icon: Int,
    val title: String,
    val detail: String?,
    val autoDismissMs: Long?,
    val backgroundColor: Int,
    val textColor: Int,
) : KarooEffect

data class PlayBeepPattern(val tones: List<Tone>) : KarooEffect {
    data class Tone(val frequency: Int?, val durationMs: Int)
}

sealed class HttpResponseState {
    class Complete(val statusCode: Int, val body: ByteArray?) : HttpResponseState()
}

data class OnHttpResponse(val state: HttpResponseState) {
    data class MakeHttpRequest(
        val method: String,
        val url: String,
        val headers: Map<String, String>,
        val waitForConnection: Boolean,
    )
}

/**
 * Only Idle exists here, while the library also reports recording and paused states.
 */
sealed class RideState {
    data object Idle : RideState()
}

data class DataPoint(val dataTypeId: String, val values: Map<String, Double>) {
    val singleValue: Double? get() = values.values.singleOrNull()
}

sealed class StreamState {
    data class Streaming(val dataPoint: DataPoint) : StreamState()
    data object Searching : StreamState()
    data object NotAvailable : StreamState()
    data object Idle : StreamState()
}

data class OnStreamState(val state: StreamState) {
    data class StartStreaming(val dataTypeId: String)
}

class ViewConfig

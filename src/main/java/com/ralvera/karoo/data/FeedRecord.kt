/*
 * Single feed entry whose H:MM:SS time string gives its offset in seconds for ordering.
 */
package com.ralvera.karoo.data

data class FeedRecord(
    val message: String,
    val time: String,
    val type: String,
    val eventId: String? = null
) {
    fun isSip(): Boolean = message.trimStart().startsWith("SIP:", ignoreCase = true)

    fun timeInSeconds(): Int {
        val parts = time.split(":")
        if (parts.size != 3) return 0
        val h = parts[0].toIntOrNull() ?: 0
        val m = parts[1].toIntOrNull() ?: 0
        val s = parts[2].toIntOrNull() ?: 0
        // Malformed input gives 0 or a partial sum: 1:02:x gives 3720, and 1:02 gives 0.
        return h * 3600 + m * 60 + s
    }
}

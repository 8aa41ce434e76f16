/*
 * Holds at most one alarm feed and its expiry time, shared across threads; activate sets both, and
 * any read after the expiry clears them.
 */
package com.ralvera.karoo.data

object AlarmState {
    @Volatile private var activeFeed: FeedRecord? = null
    @Volatile private var expiresAtMs: Long = 0L

    fun activate(feed: FeedRecord, durationSeconds: Int) {
        activeFeed = feed
        // Durations below one second are raised to one, so 0 gives a one-second alarm.
        expiresAtMs = System.currentTimeMillis() + (durationSeconds.coerceAtLeast(1) * 1000L)
    }

    fun getActiveFeed(): FeedRecord? {
        val feed = activeFeed ?: return null
        if (System.currentTimeMillis() >= expiresAtMs) {
            clear()
            return null
        }
        return feed
    }

    fun isActive(): Boolean = getActiveFeed() != null

    fun clear() {
        activeFeed = null
        expiresAtMs = 0L
    }
}

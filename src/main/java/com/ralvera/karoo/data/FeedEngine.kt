/*
 * Splits feeds by elapsed ride time into the next feed, all feeds still due, and a capped list of
 * the latest past feeds, returned together as one FeedEngineState.
 */
package com.ralvera.karoo.data

object FeedEngine {
    fun buildState(
        feeds: List<FeedRecord>,
        elapsedSeconds: Int,
        maxOldFeeds: Int
    ): FeedEngineState {
        val ordered = feeds.sortedBy { it.timeInSeconds() }
        // A feed at exactly elapsedSeconds counts as upcoming; if none remain, nextIndex equals
        // size, so upcoming is empty and nextFeed is null.
        val nextIndex = ordered.indexOfFirst { it.timeInSeconds() >= elapsedSeconds }.let { idx ->
            if (idx >= 0) idx else ordered.size
        }
        val nextFeed = ordered.getOrNull(nextIndex)
        val upcoming = ordered.drop(nextIndex)
        val past = ordered
            .filter { it.timeInSeconds() < elapsedSeconds }
            .sortedByDescending { it.timeInSeconds() }
            .take(maxOldFeeds)

        return FeedEngineState(
            nextFeed = nextFeed,
            upcomingFeeds = upcoming,
            recentPastFeeds = past
        )
    }
}

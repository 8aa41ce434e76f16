/*
 * Snapshot built by FeedEngine.buildState, with past feeds newest first.
 */
package com.ralvera.karoo.data

data class FeedEngineState(
    val nextFeed: FeedRecord?,
    val upcomingFeeds: List<FeedRecord>,
    val recentPastFeeds: List<FeedRecord>
)

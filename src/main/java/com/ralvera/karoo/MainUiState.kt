/*
 * Holds one immutable snapshot of a feed plan with loading and status fields, defaulting to a
 * loading state with no feeds.
 */
package com.ralvera.karoo

import com.ralvera.karoo.data.FeedRecord

/**
 * As a data class, equality covers all eight fields, so a changed copy() compares unequal to the
 * snapshot it came from.
 */
data class MainUiState(
    val isLoading: Boolean = true,
    val statusText: String = "Fetching plan...",
    val elapsedSeconds: Int = 0,
    val feeds: List<FeedRecord> = emptyList(),
    val nextFeed: FeedRecord? = null,
    val recentPastFeeds: List<FeedRecord> = emptyList(),
    val upcomingFeeds: List<FeedRecord> = emptyList(),
    val maxFeedLines: Int = 5,
)

/*
 * Carries a parsed feed list together with the status text and empty/error flags.
 */
package com.ralvera.karoo.extension

import com.ralvera.karoo.data.FeedRecord

data class FeedPlanResult(
    val feeds: List<FeedRecord>,
    val statusText: String,
    val isError: Boolean = false,
    val isEmptyPlan: Boolean = false
)

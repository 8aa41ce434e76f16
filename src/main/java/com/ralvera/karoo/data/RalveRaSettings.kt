package com.ralvera.karoo.data

/**
 * The empty deviceToken default makes RalveRaApi.fetchPlan throw until a token is set.
 */
data class RalveRaSettings(
    val maxFeedLines: Int = 5,
    val alarmTimeSeconds: Int = 10,
    val deviceToken: String = ""
)

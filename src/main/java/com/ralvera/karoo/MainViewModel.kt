/*
 * Holds the state of the ride screen. It fetches a feed plan over the network using the token from
 * settings, caches the raw JSON and parses it into feeds. It then derives the next, recent past
 * and upcoming feeds for the current elapsed ride seconds. If the fetch fails, it falls back to
 * today's cached plan. Each elapsed-seconds tick rebuilds that state and then checks for a due
 * alarm, and a set of fired keys stops any feed alarming twice until the ride is reset.
 */
package com.ralvera.karoo

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvera.karoo.data.RalveRaApi
import com.ralvera.karoo.data.RalveRaSettings
import com.ralvera.karoo.data.FeedEngine
import com.ralvera.karoo.data.FeedRecord
import com.ralvera.karoo.data.PlanCache
import com.ralvera.karoo.data.SettingsStore
import com.ralvera.karoo.extension.FeedPlanParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsStore = SettingsStore(application)

    /**
     * Stays active for 5 s after the last collector leaves and holds default settings until the
     * store emits, so maybeTriggerAlarm may read defaults when nothing is collecting.
     */
    val settings: StateFlow<RalveRaSettings> =
        settingsStore.settings.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = RalveRaSettings()
        )

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Every state rebuild reads these feeds; only a successful fetch or a cache load replaces
     * them, so a failed fetch with no cache keeps the earlier list.
     */
    private var loadedFeeds: List<FeedRecord> = emptyList()
    /**
     * Set once a plan with feeds is in memory; loadPlan then skips unless forced.
     */
    private var hasLoadedPlan = false
    /**
     * Holds keys built from a feed's time and message, so two feeds with equal time and message
     * share one alarm; only resetRide clears it.
     */
    private val firedAlarmKeys = mutableSetOf<String>()

    init {
        logCurrentScreen()
    }

    fun loadPlan(forceRefresh: Boolean = false) {
        if (hasLoadedPlan && !forceRefresh) return

        viewModelScope.launch {
            // Reads the stored settings directly rather than the stateIn flow, so the token is
            // never the initial default placeholder; a blank token falls back to a fixed value.
            val token = settingsStore.settings.first().deviceToken.ifBlank { "DEMORIDER" }

            _uiState.value = _uiState.value.copy(
                isLoading = true,
                statusText = if (loadedFeeds.isEmpty()) "Fetching plan..." else "Updating plan..."
            )

            val result = runCatching {
                withContext(Dispatchers.IO) {
                    RalveRaApi.fetchPlan(token)
                }
            }

            if (result.isSuccess) {
                val rawJson = result.getOrThrow()

                // The raw text is cached before parsing, so the cache holds exactly what the
                // server sent.
                saveCachedPlan(rawJson)

                loadedFeeds = FeedPlanParser.parse(rawJson).feeds
                hasLoadedPlan = true

                val elapsedSeconds = _uiState.value.elapsedSeconds
                // Uses the elapsed seconds already on screen, so a mid-ride refresh keeps the
                // rider's position in the plan.
                val state = FeedEngine.buildState(loadedFeeds, elapsedSeconds, 3)

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    statusText = if (loadedFeeds.isEmpty()) "No feeds found" else "Plan downloaded",
                    elapsedSeconds = elapsedSeconds,
                    feeds = loadedFeeds,
                    nextFeed = state.nextFeed,
                    recentPastFeeds = state.recentPastFeeds,
                    upcomingFeeds = state.upcomingFeeds
                )
                logCurrentScreen()
            }

            if (result.isFailure) {
                // With no plan cached for today, the feeds already in memory stay, and the status
                // reads offline only if some exist; otherwise it shows the error message.
                loadCachedPlanIfAvailable()

                val cachedStatus = if (loadedFeeds.isNotEmpty()) {
                    "Offline - cached plan"
                } else {
                    "Fejl: ${result.exceptionOrNull()?.message ?: "Unknown error"}"
                }

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    statusText = cachedStatus
                )
            }
        }
    }

    /**
     * Bypasses the already-loaded check and always fetches again.
     */
    fun refreshPlan() {
        loadPlan(forceRefresh = true)
    }

    fun setMaxFeedLines(value: Int) {
        viewModelScope.launch {
            settingsStore.setMaxFeedLines(value)
        }
    }

    fun setAlarmTimeSeconds(value: Int) {
        viewModelScope.launch {
            settingsStore.setAlarmTimeSeconds(value)
        }
    }

    fun setDeviceToken(value: String) {
        viewModelScope.launch {
            settingsStore.setDeviceToken(value)
        }
    }

    fun onElapsedSecondsChanged(seconds: Int) {
        // Rebuild first so the alarm check reads the next and past feeds for these seconds.
        rebuildState(seconds)
        maybeTriggerAlarm(seconds)
    }

    /**
     * Emptying the fired keys lets every feed alarm again once the new ride passes it; the status
     * text is kept.
     */
    fun resetRide() {
        firedAlarmKeys.clear()
        rebuildState(0)
    }

    private fun loadCachedPlanIfAvailable() {
        // Returns without changes when no plan is cached for today.
        val cached = PlanCache.loadToday(getApplication()) ?: return
        loadedFeeds = cached.feeds
        // An empty cached plan leaves this false, so the next unforced loadPlan still fetches.
        hasLoadedPlan = loadedFeeds.isNotEmpty()

        val elapsedSeconds = _uiState.value.elapsedSeconds
        val state = FeedEngine.buildState(loadedFeeds, elapsedSeconds, 3)

        _uiState.value = _uiState.value.copy(
            feeds = loadedFeeds,
            nextFeed = state.nextFeed,
            recentPastFeeds = state.recentPastFeeds,
            upcomingFeeds = state.upcomingFeeds
        )
    }

    private fun saveCachedPlan(rawJson: String) {
        PlanCache.saveToday(getApplication(), rawJson)
    }

    private fun rebuildState(seconds: Int) {
        val state = FeedEngine.buildState(loadedFeeds, seconds, 3)

        // Ticks keep the status that the running or last fetch set (loading, offline, error or no
        // feeds) instead of replacing it.
        _uiState.value = _uiState.value.copy(
            elapsedSeconds = seconds,
            feeds = loadedFeeds,
            nextFeed = state.nextFeed,
            recentPastFeeds = state.recentPastFeeds,
            upcomingFeeds = state.upcomingFeeds
        )
    }

    private fun maybeTriggerAlarm(seconds: Int) {
        // The feed at exactly these seconds is still next; one that a tick jumped over is the latest
        // past feed.
        val dueFeed = _uiState.value.nextFeed?.takeIf { seconds >= it.timeInSeconds() }
            ?: _uiState.value.recentPastFeeds.firstOrNull() ?: return
        // After feed 600 s passes, later ticks keep picking it as latest past feed, but its key is
        // already stored, so nothing repeats.
        val alarmKey = "${dueFeed.time}_${dueFeed.message}"

        // Fires on the first tick at or past the feed time. For a feed at 600 s, ticks 599, 600
        // and 601 alarm only at 600; ticks 599 and 605 alarm at 605.
        if (alarmKey !in firedAlarmKeys) {
            firedAlarmKeys += alarmKey
            println("ALARM for ${settings.value.alarmTimeSeconds} seconds: ${dueFeed.time} ${dueFeed.message}")
        }
    }

    /**
     * Writes a fixed debug line on creation and after each successful fetch.
     */
    private fun logCurrentScreen() {
        Log.d("MainViewModel", "Current screen is being logged.")
    }
}

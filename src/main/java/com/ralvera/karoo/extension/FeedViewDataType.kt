/*
 * Drives a Karoo ride-screen field that shows a timed feeding plan and raises an alert when a feed
 * comes due. Each startView opens a session: it connects to the Karoo system, then subscribes to
 * ride state, the elapsed-time stream and plan updates, and each update redraws the view through
 * renderAndEmit. A sessionId counter, bumped by stopCurrentSession, lets callbacks from an earlier
 * session find out they are stale and ignore themselves. renderAndEmit asks FeedEngine for the
 * next, past and upcoming feeds, fires an alarm once per feed key, and pushes the rendered remote
 * view to the emitter.
 */
package com.ralvera.karoo.extension

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.ralvera.karoo.MainUiState
import com.ralvera.karoo.R
import com.ralvera.karoo.data.AlarmState
import com.ralvera.karoo.data.FeedEngine
import com.ralvera.karoo.data.FeedRecord
import com.ralvera.karoo.data.PlanRepository
import com.ralvera.karoo.data.SettingsStore

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.InRideAlert
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.PlayBeepPattern
import io.hammerhead.karooext.models.PlayBeepPattern.Tone
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.ViewConfig

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class FeedViewDataType(extensionId: String) : DataTypeImpl(extensionId, "feed_view") {
    private var karooSystem: KarooSystemService? = null
    private var planListener: ((FeedPlanResult) -> Unit)? = null
    private var rideConsumerId: String? = null
    private var elapsedTimeConsumerId: String? = null
    private var feeds: List<FeedRecord> = emptyList()
    private var elapsedSeconds = 0
    private var isLoading = true
    private var statusText = "Loading plan..."
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds "time_message" keys for feeds that have already alarmed. It is cleared at view start
     * and when the ride goes Idle, so a feed alarms at most once between those resets.
     */
    private val firedAlarmKeys = mutableSetOf<String>()
    @Volatile
    private var sessionId = 0L

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        Log.d("RalveRa", "FeedView startView")
        // Stopping first bumps the counter, so the value read next belongs to this session alone.
        // For example, 3 becomes 4 and this session owns 4.
        stopCurrentSession()
        val requestedSessionId = sessionId
        elapsedSeconds = 0
        firedAlarmKeys.clear()
        AlarmState.clear()
        isLoading = true
        statusText = "Loading plan..."
        // The system calls this when the view is removed; a newer session is left running.
        emitter.setCancellable { if (requestedSessionId == sessionId) stopView() }

        val service = KarooSystemService(context)
        karooSystem = service
        service.connect { connected ->
            // A newer session has started since this connect was requested
            if (requestedSessionId != sessionId) {
                service.disconnect()
                return@connect
            }
            Log.d("RalveRa", "FeedView KarooSystem connected=$connected")
            // The subscriptions come first, then one immediate render so the loading text appears
            // before any data arrives.
            if (connected) {
                subscribeRideState(context, emitter)
                subscribeElapsedTime(context, emitter)
                subscribeToPlan(context, emitter, requestedSessionId)
                renderAndEmit(context, emitter)
            } else {
                // On a failed connection nothing is subscribed, so the error text stays until the
                // view is started again.
                isLoading = false
                statusText = "Karoo connection failed"
                renderAndEmit(context, emitter)
            }
        }
    }

    fun stopView() {
        Log.d("RalveRa", "FeedView stopView")
        stopCurrentSession()
    }

    private fun stopCurrentSession() {
        // The counter is incremented before teardown, so any callback still in flight from this
        // session is ignored from now on.
        sessionId += 1
        planListener?.let { PlanRepository.removeListener(it) }
        planListener = null
        rideConsumerId?.let { consumerId ->
            karooSystem?.removeConsumer(consumerId)
        }
        elapsedTimeConsumerId?.let { consumerId ->
            karooSystem?.removeConsumer(consumerId)
        }
        rideConsumerId = null
        elapsedTimeConsumerId = null
        // Consumers are removed before disconnecting because the removal goes through the same
        // service instance.
        karooSystem?.disconnect()
        karooSystem = null
    }

    private fun subscribeToPlan(context: Context, emitter: ViewEmitter, requestedSessionId: Long) {
        // The listener is kept in a field so stopCurrentSession can unregister this exact
        // instance.
        planListener = { result ->
            if (requestedSessionId == sessionId) {
                feeds = result.feeds
                isLoading = false
                statusText = result.statusText
                Log.d("RalveRa", "FeedView received plan with ${feeds.size} feeds")
                renderAndEmit(context, emitter)
            }
        }

        PlanRepository.addListener(planListener!!)
    }

    private fun subscribeRideState(context: Context, emitter: ViewEmitter) {
        rideConsumerId = karooSystem?.addConsumer<RideState> { state ->
            Log.d("RalveRa", "RideState = $state")

            when (state) {
                // An idle ride resets the elapsed time and the alarm keys, so the next ride's
                // feeds can alarm again from zero.
                RideState.Idle -> {
                    elapsedSeconds = 0
                    firedAlarmKeys.clear()
                    AlarmState.clear()
                    // The render is posted to the main looper rather than run inside the consumer
                    // callback.
                    mainHandler.post {
                        renderAndEmit(context, emitter)
                    }

                }
                else -> {
                    Log.d("RalveRa", "RideState changed: $state")
                }
            }
        }
    }

    private fun subscribeElapsedTime(context: Context, emitter: ViewEmitter) {
        elapsedTimeConsumerId = karooSystem?.addConsumer(
            OnStreamState.StartStreaming("TYPE_ELAPSED_TIME_ID")
        ) { event: OnStreamState ->
            when (val state = event.state) {
                is StreamState.Streaming -> {
                    // The named elapsed-time field is preferred, with singleValue as a fallback.
                    // If both are absent, the event is dropped and the previous time stays.
                    val elapsedMs =
                        state.dataPoint.values["FIELD_ELAPSED_TIME_ID"]
                            ?: state.dataPoint.singleValue
                            ?: return@addConsumer

                    // Milliseconds are truncated to whole seconds, so 90500 ms becomes 90 s.
                    elapsedSeconds = (elapsedMs.toLong() / 1000L).toInt()

                    mainHandler.post {
                        renderAndEmit(context, emitter)
                    }
                }

                StreamState.Searching -> {
                    Log.d("RalveRa", "Elapsed stream searching")
                }

                StreamState.NotAvailable -> {
                    Log.d("RalveRa", "Elapsed stream not available")
                }

                StreamState.Idle -> {
                    Log.d("RalveRa", "Elapsed stream idle")
                }
            }
        }
    }

    private fun renderAndEmit(context: Context, emitter: ViewEmitter) {
        // Settings are read again on every render, and runBlocking holds the calling thread until
        // the first settings value arrives.
        val settings = runBlocking { SettingsStore(context).settings.first() }
        val engineState = FeedEngine.buildState(feeds, elapsedSeconds, 3)
        maybeTriggerAlarm(context, engineState.recentPastFeeds)
        val next = engineState.nextFeed
        // Upcoming feeds leave out any entry whose time and message match the next feed, so that
        // feed is not listed twice.
        val state = MainUiState(
            isLoading = isLoading,
            statusText = statusText,
            elapsedSeconds = elapsedSeconds,
            feeds = feeds,
            nextFeed = next,
            recentPastFeeds = engineState.recentPastFeeds,
            upcomingFeeds = engineState.upcomingFeeds.filterNot { next != null && it.time == next.time && it.message == next.message },
            maxFeedLines = settings.maxFeedLines
        )
        emitter.updateView(FeedViewRemoteRenderer.render(context, state))
    }

    private fun maybeTriggerAlarm(context: Context, recentPastFeeds: List<FeedRecord>) {
        // Only the first recent past feed is considered, and an empty list means no alarm.
        val firedFeed = recentPastFeeds.firstOrNull() ?: return
        // Feeds with the same time and message share a key, so only the first of them alarms.
        val alarmKey = "${firedFeed.time}_${firedFeed.message}"
        if (alarmKey in firedAlarmKeys) return

        firedAlarmKeys += alarmKey
        // The setting is clamped to 1–300 seconds. A stored 0 gives 1 s and 600 gives 300 s.
        val durationSeconds = runBlocking { SettingsStore(context).settings.first() }
            .alarmTimeSeconds
            .coerceIn(1, 300)
        val durationMs = durationSeconds * 1000L

        AlarmState.activate(firedFeed, durationSeconds)
        Log.d(
            "RalveRa",
            "AlarmState activated: eventId=${firedFeed.eventId}, type=${firedFeed.type}, duration=${durationSeconds}s"
        )
        Log.d("RalveRa", "ALARM for ${durationSeconds}s: ${firedFeed.time} ${firedFeed.message}")

        // The key is already recorded, so a failed dispatch is logged but never retried for this
        // feed.
        try {
            karooSystem?.dispatch(
                InRideAlert(
                    id = alarmKey,
                    icon = R.drawable.cblogo,
                    title = "RalveRa",
                    detail = firedFeed.message,
                    autoDismissMs = durationMs,
                    backgroundColor = R.color.ralvera_red,
                    textColor = R.color.white
                )
            )
            playAlarmBeeps(durationSeconds)
            Log.d("RalveRa", "InRideAlert dispatched")
        } catch (e: Exception) {
            Log.e("RalveRa", "InRideAlert dispatch failed", e)
        }
    }

    private fun playAlarmBeeps(durationSeconds: Int) {
        val sequence = mutableListOf<Tone>()
        val duration = durationSeconds.coerceIn(1, 300)
        val beepDurationMs = 300
        val pauseMs = 700

        // One beep per second of alarm duration; frequency depends on the device's speaker
        when (karooSystem?.hardwareType) {
            HardwareType.K2 -> {
                repeat(duration) {
                    sequence.add(Tone(frequency = 5000, durationMs = beepDurationMs))
                    sequence.add(Tone(frequency = null, durationMs = pauseMs))
                }
            }

            HardwareType.KAROO -> {
                repeat(duration) {
                    sequence.add(Tone(frequency = 880, durationMs = beepDurationMs))
                    sequence.add(Tone(frequency = null, durationMs = pauseMs))
                }
            }

            else -> return
        }

        // The result is false when no system is held, and otherwise whatever dispatch reports.
        val dispatched = karooSystem?.dispatch(PlayBeepPattern(sequence)) ?: false
        Log.d("RalveRa", "PlayBeepPattern dispatched=$dispatched")
    }
}

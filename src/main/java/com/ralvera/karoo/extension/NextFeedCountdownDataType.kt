/*
 * Shows a Karoo data field with the time left until the next planned feed and that feed's message.
 * Each startView registers its emitter in a shared list and renders at once. The first call also
 * connects a KarooSystemService, and once connected it subscribes to the elapsed-time stream and
 * to PlanRepository. Each elapsed-time update or new plan posts a re-render of every registered
 * view to the main thread. When the last view is cancelled, stopView removes both subscriptions,
 * disconnects and empties the list.
 */
package com.ralvera.karoo.extension

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.widget.RemoteViews
import com.ralvera.karoo.R
import com.ralvera.karoo.data.FeedEngine
import com.ralvera.karoo.data.FeedRecord
import com.ralvera.karoo.data.PlanRepository
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.ViewConfig

class NextFeedCountdownDataType(
    extensionId: String
) : DataTypeImpl(
    extensionId,
    "next_feed_countdown"
) {
    /**
     * Pairs a view's emitter with the application context used to build its RemoteViews on later
     * renders.
     */
    private data class ViewTarget(
        val context: Context,
        val emitter: ViewEmitter
    )

    private var feeds: List<FeedRecord> = emptyList()
    private var elapsedSeconds: Int = 0
    /**
     * Stays true until a plan arrives or the connection fails; while it is true and there are no
     * feeds, renders show "Loading".
     */
    private var isLoading: Boolean = true
    private var planListener: ((FeedPlanResult) -> Unit)? = null
    private var elapsedTimeConsumerId: String? = null
    private var karooSystem: KarooSystemService? = null
    /**
     * Stops a second startView that arrives before the connect callback from opening another
     * connection.
     */
    private var isConnecting: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val viewTargets = mutableListOf<ViewTarget>()

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        Log.d(TAG, "NextFeedCountdown startView")
        addViewTarget(context, emitter)
        // The system calls this when the view is removed: that view gets no more renders, and the
        // connection goes with the last one.
        emitter.setCancellable {
            // The removal and the count happen under the same lock, so only the cancel that
            // empties the list tears the session down.
            val left = synchronized(viewTargets) { viewTargets.removeAll { it.emitter == emitter }; viewTargets.size }
            if (left == 0) stopView()
        }
        renderAndEmit(context, emitter)

        if (karooSystem == null && !isConnecting) {
            isConnecting = true
            val appContext = context.applicationContext
            karooSystem = KarooSystemService(appContext).also { system ->
                system.connect { connected ->
                    isConnecting = false
                    Log.d(TAG, "NextFeedCountdown KarooSystem connected=$connected")
                    if (connected) {
                        subscribeElapsedTime()
                        subscribeToPlan()
                    } else {
                        isLoading = false
                        // Dropping the failed service lets a later startView try to connect again.
                        karooSystem = null
                    }
                    renderAllViews()
                }
            }
        }
    }

    fun stopView() {
        Log.d(TAG, "NextFeedCountdown stopView")
        stopCurrentSession()
    }

    private fun addViewTarget(context: Context, emitter: ViewEmitter) {
        synchronized(viewTargets) {
            // Emitters are matched by equality, so a repeated startView for the same view does not
            // get two renders per update.
            if (viewTargets.none { it.emitter == emitter }) {
                viewTargets.add(ViewTarget(context.applicationContext, emitter))
            }
        }
    }

    private fun stopCurrentSession() {
        planListener?.let { PlanRepository.removeListener(it) }
        planListener = null
        elapsedTimeConsumerId?.let { karooSystem?.removeConsumer(it) }
        elapsedTimeConsumerId = null
        karooSystem?.disconnect()
        karooSystem = null
        isConnecting = false
        // After this, no emitter receives renders until startView adds one again.
        synchronized(viewTargets) { viewTargets.clear() }
    }

    private fun subscribeToPlan() {
        // Guards against registering a second listener if this is reached again while the session
        // is live.
        if (planListener != null) return
        planListener = { result: FeedPlanResult ->
            feeds = result.feeds
            isLoading = false
            Log.d(TAG, "NextFeedCountdown received plan with ${feeds.size} feeds")
            renderAllViews()
        }.also { PlanRepository.addListener(it) }
    }

    private fun subscribeElapsedTime() {
        if (elapsedTimeConsumerId != null) return
        val elapsedTimeId = "TYPE_ELAPSED_TIME_ID"
        val elapsedFieldId = "FIELD_ELAPSED_TIME_ID"
        elapsedTimeConsumerId = karooSystem?.addConsumer<OnStreamState>(
            params = OnStreamState.StartStreaming(elapsedTimeId),
            onEvent = {
                when (val state = it.state) {
                    is StreamState.Streaming -> {
                        val dataPoint = state.dataPoint
                        // Uses the named field first and falls back to the single value. If
                        // neither is present, the event is ignored and the last elapsedSeconds
                        // stays on screen.
                        val elapsedMs = dataPoint.values[elapsedFieldId] ?: dataPoint.singleValue ?: return@addConsumer
                        // Elapsed time is reported in milliseconds
                        elapsedSeconds = (elapsedMs.toLong() / 1000L).toInt()
                        renderAllViews()
                    }
                    else -> Unit
                }
            }
        )
    }

    private fun renderAllViews() {
        // Renders run on the main thread whichever thread the callback fired on. The snapshot lets
        // a cancel change the list while rendering goes on.
        mainHandler.post {
            val snapshot = synchronized(viewTargets) { viewTargets.toList() }
            snapshot.forEach { renderAndEmit(it.context, it.emitter) }
        }
    }

    private fun renderAndEmit(context: Context, emitter: ViewEmitter) {
        val views = RemoteViews(context.packageName, R.layout.next_feed_countdown)
        // Loading shows only before any plan arrives. A plan with no feeds clears isLoading and
        // leads to "No feed" instead.
        if (isLoading && feeds.isEmpty()) {
            views.setTextViewText(R.id.next_countdown, "--:--")
            views.setTextViewText(R.id.next_message, "Loading")
            emitter.updateView(views)
            return
        }

        val state = FeedEngine.buildState(feeds, elapsedSeconds, MAX_PREVIEW)
        val next = state.nextFeed
        if (next == null) {
            views.setTextViewText(R.id.next_countdown, "--:--")
            views.setTextViewText(R.id.next_message, "No feed")
            emitter.updateView(views)
            return
        }

        // An overdue feed clamps to zero. For example, a feed at 3600 s with 3725 s elapsed gives
        // -125, which shows as 00:00.
        val remaining = (next.timeInSeconds() - elapsedSeconds).coerceAtLeast(0)
        views.setTextViewText(R.id.next_countdown, formatCountdown(remaining))
        views.setTextViewText(R.id.next_message, formatMessage(next))
        emitter.updateView(views)
    }

    private fun formatMessage(feed: FeedRecord): CharSequence {
        // Sip feeds get their whole message coloured blue; other feeds return the plain message.
        if (!feed.isSip()) return feed.message
        return SpannableString(feed.message).apply {
            setSpan(
                ForegroundColorSpan(Color.rgb(66, 165, 245)),
                0,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    private fun formatCountdown(seconds: Int): String {
        // For example, 3725 s gives 1 h, 2 min and 5 s, shown as 1:02:05, while 125 s has no hours
        // and shows as 02:05.
        val hours = seconds / 3600
        val mins = (seconds % 3600) / 60
        val secs = seconds % 60
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, mins, secs)
        } else {
            String.format("%02d:%02d", mins, secs)
        }
    }

    companion object {
        private const val TAG = "RalveRa"
        private const val MAX_PREVIEW = 3
    }
}

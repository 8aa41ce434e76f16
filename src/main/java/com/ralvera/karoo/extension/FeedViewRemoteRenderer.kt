/*
 * Builds RemoteViews for the ride data field and the settings screen from a MainUiState. render
 * fills a fixed layout: a timer, a "next" line, up to eight upcoming rows, and three past rows
 * under a divider. Any row without a feed is set GONE. When there are no feeds at all, only the
 * timer and the status text in the next-line slot stay visible. Sip feeds are drawn in a fixed
 * colour through a span covering the whole line.
 */
package com.ralvera.karoo.extension

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.ralvera.karoo.MainUiState
import com.ralvera.karoo.R
import com.ralvera.karoo.data.FeedRecord
import android.content.Context

object FeedViewRemoteRenderer {

    fun render(context: Context, state: MainUiState): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.feed_view_field)
        views.setTextViewText(R.id.feed_timer, formatSeconds(state.elapsedSeconds))

        // With no feeds, the next-line view is reused for the status text, and every other row and
        // the divider are hidden.
        if (state.feeds.isEmpty()) {
            views.setViewVisibility(R.id.feed_next, View.VISIBLE)
            views.setTextViewText(R.id.feed_next, state.statusText)
            listOf(
                R.id.feed_upcoming_1,
                R.id.feed_upcoming_2,
                R.id.feed_upcoming_3,
                R.id.feed_upcoming_4,
                R.id.feed_upcoming_5,
                R.id.feed_upcoming_6,
                R.id.feed_upcoming_7,
                R.id.feed_upcoming_8,
                R.id.feed_past_1,
                R.id.feed_past_2,
                R.id.feed_past_3,
            ).forEach { views.setViewVisibility(it, View.GONE) }
            views.setViewVisibility(R.id.feed_divider, View.GONE)
            return views
        }

        val nextFeed = state.nextFeed
        // The value is clamped to 1..9, so one line goes to the next feed and at most eight to
        // upcoming rows. For example, 4 gives 3 upcoming rows, and 0 is raised to 1, which leaves
        // no upcoming rows.
        val maxFeedLines = state.maxFeedLines.coerceIn(1, 9)
        val upcomingRows = maxFeedLines - 1
        val upcomingFeeds = state.upcomingFeeds
        val pastFeeds = state.recentPastFeeds

        // If feeds exist but there is no next feed, the next line is hidden rather than left with
        // old text.
        if (nextFeed != null) {
            views.setViewVisibility(R.id.feed_next, View.VISIBLE)
            views.setTextViewText(R.id.feed_next, formatFeedText(nextFeed))
        } else {
            views.setViewVisibility(R.id.feed_next, View.GONE)
        }

        val upcomingViewIds = listOf(
            R.id.feed_upcoming_1,
            R.id.feed_upcoming_2,
            R.id.feed_upcoming_3,
            R.id.feed_upcoming_4,
            R.id.feed_upcoming_5,
            R.id.feed_upcoming_6,
            R.id.feed_upcoming_7,
            R.id.feed_upcoming_8
        )

        val visibleUpcoming = upcomingFeeds.take(upcomingRows.coerceAtLeast(0))
        // All eight ids are visited, so any row past the end of visibleUpcoming is set GONE.
        upcomingViewIds.forEachIndexed { index, id ->
            val feed = visibleUpcoming.getOrNull(index)
            setOptionalLine(views, id, feed)
        }

        // The divider appears only when there is at least one past feed to show beneath it.
        views.setViewVisibility(
            R.id.feed_divider,
            if (pastFeeds.isNotEmpty()) View.VISIBLE else View.GONE
        )
        // Only the first three recentPastFeeds are shown, and any further ones are not rendered.
        listOf(R.id.feed_past_1, R.id.feed_past_2, R.id.feed_past_3)
            .forEachIndexed { index, id ->
                setOptionalLine(views, id, pastFeeds.getOrNull(index))
            }

        Log.d(
            "RalveRa",
            "Renderer maxFeedLines=$maxFeedLines, feeds=${state.feeds.size}, upcoming=${state.upcomingFeeds.size}, visibleUpcoming=${visibleUpcoming.size}"
        )
        return views
    }

    fun renderSettings(context: Context, state: MainUiState): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.settings_view)
        views.setTextViewText(R.id.statusText, state.statusText)
        // Both edit fields are given empty text on every settings render.
        views.setTextViewText(R.id.tokenEditText, "")
        views.setTextViewText(R.id.alarmTimeEditText, "")
        return views
    }

    private fun setOptionalLine(views: RemoteViews, viewId: Int, feed: FeedRecord?) {
        if (feed != null) {
            views.setViewVisibility(viewId, View.VISIBLE)
            views.setTextViewText(viewId, formatFeedText(feed))
        } else {
            views.setViewVisibility(viewId, View.GONE)
        }
    }

    /**
     * Produces "time : message", for example "00:45:00 : Gel". For sip feeds, the whole string is
     * wrapped in a colour span; other feeds return plain text.
     */
    private fun formatFeedText(feed: FeedRecord): CharSequence {
        val text = "${feed.time} : ${feed.message}"
        if (!feed.isSip()) {
            return text
        }
        return SpannableString(text).apply {
            setSpan(
                ForegroundColorSpan(sipTextColor),
                0,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Uses the same hours:minutes:seconds format as the parser. For example, 3725 renders as
     * "01:02:05".
     */
    private fun formatSeconds(totalSeconds: Int): String {
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return String.format("%02d:%02d:%02d", h, m, s)
    }

    /**
     * Initialised once with the object and read only by formatFeedText.
     */
    private val sipTextColor = Color.rgb(66, 165, 245)
}

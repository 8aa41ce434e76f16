/*
 * Renders a MainUiState as a white column with a settings button, the elapsed time as hh:mm:ss,
 * and a list of feed lines fitted to maxFeedLines. Recent past feeds get their lines first.
 * Upcoming feeds take whatever lines remain, or, when none are upcoming, the other feeds do. The
 * row equal to nextFeed is drawn inverted, and past feeds follow below a divider in smaller grey
 * text. While the feed list is empty, the status text takes the place of all feed rows.
 */
package com.ralvera.karoo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralvera.karoo.MainUiState

/**
 * Stateless: everything shown comes from state, and the only callback is onOpenSettings, which is
 * passed straight to the settings button.
 */
@Composable
fun MainScreen(
    state: MainUiState,
    maxFeedLines: Int,
    onOpenSettings: () -> Unit
) {
    val nextFeed = state.nextFeed
    val recentPast = state.recentPastFeeds
    val upcoming = state.upcomingFeeds
    println("MainScreen feeds=${state.feeds.size}, upcoming=${upcoming.size}, maxFeedLines=$maxFeedLines")

    // Past feeds take their own lines plus one for the divider
    val reserveForPast = if (recentPast.isEmpty()) 0 else recentPast.size + 1
    // For example, maxFeedLines 8 with 2 past feeds reserves 3 lines and leaves 5 for the list
    // above the divider. maxFeedLines 2 with 2 past feeds gives -1, which is clamped to 0, so no
    // rows are drawn above the divider while the past rows still appear.
    val upcomingLimit = (maxFeedLines - reserveForPast).coerceAtLeast(0)
    // With no upcoming feeds, the rest of the feed list is shown instead: the feeds not drawn as
    // past rows, within the same limit.
    val toRender = if (upcoming.isNotEmpty()) upcoming.take(upcomingLimit) else state.feeds.filterNot { it in recentPast }.take(upcomingLimit)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Full-width button that opens settings
        Button(
            onClick = onOpenSettings,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Settings") }
        Spacer(modifier = Modifier.height(6.dp))
        // Elapsed time display
        val elapsedText = formatSeconds(state.elapsedSeconds)
        Text(
            text = elapsedText,
            modifier = Modifier.fillMaxWidth(),
            color = Color.Black,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge
        )

        Spacer(modifier = Modifier.height(8.dp))

        // When feeds is empty, the status text is shown whether or not isLoading is set. The feed
        // rows and the past section appear only once feeds has entries.
        if (state.isLoading && state.feeds.isEmpty()) {
            Text(text = state.statusText, color = Color.Black, style = MaterialTheme.typography.bodyMedium)
        } else if (!state.isLoading && state.feeds.isEmpty()) {
            Text(text = state.statusText, color = Color.Black, style = MaterialTheme.typography.bodyMedium)
        } else {
            // Rows are matched to nextFeed with ==, so every rendered row equal to it gets the
            // black highlight. A null nextFeed highlights nothing.
            toRender.forEach { item ->
                if (item == nextFeed) {
                    // Inverted highlight for the soonest next feed
                    Text(
                        text = "${item.time} : ${item.message}",
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Black)
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    Text(
                        text = "${item.time} : ${item.message}",
                        color = Color.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Past rows are not cut by upcomingLimit. They are drawn in full, and the limit above
            // has already set aside their lines plus one for the divider.
            if (recentPast.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(color = Color.Gray)
                Spacer(modifier = Modifier.height(4.dp))
                recentPast.forEach { past ->
                    Text(
                        text = "${past.time} : ${past.message}",
                        color = Color.DarkGray,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Hours are not wrapped at 24. For example, 3725 becomes 01:02:05 and 90000 becomes 25:00:00.
 */
private fun formatSeconds(totalSeconds: Int): String {
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}

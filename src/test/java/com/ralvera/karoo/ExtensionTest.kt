/*
 * Exercises the extension service under Robolectric. Before each test the settings are cleared,
 * the token RIDER is saved, a five-event plan file is served over HTTP, KarooSystemService is made
 * reachable with KAROO hardware, and the dispatch list is emptied. Setup then waits until both
 * today's plan cache and PlanRepository hold the feeds. Tests drive the ride by pushing elapsed
 * time into KarooSystemService and settling the main looper. They collect every RemoteViews a data
 * type emits through a ViewEmitter, and read each one back by inflating it into a FrameLayout.
 * tearDown stops both views before destroying the service and stopping the server.
 */
package com.ralvera.karoo

import android.content.Context
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralvera.karoo.data.AlarmState
import com.ralvera.karoo.data.KarooRalveRaApi
import com.ralvera.karoo.data.PlanCache
import com.ralvera.karoo.data.PlanRepository
import com.ralvera.karoo.data.SettingsStore
import com.ralvera.karoo.data.ralveRaSettingsDataStore
import com.ralvera.karoo.extension.FeedViewDataType
import com.ralvera.karoo.extension.FeedViewRemoteRenderer
import com.ralvera.karoo.extension.NextFeedCountdownDataType
import com.ralvera.karoo.extension.RalveRaExtension
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.InRideAlert
import io.hammerhead.karooext.models.PlayBeepPattern
import io.hammerhead.karooext.models.PlayBeepPattern.Tone
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.ViewConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import planserver.PlanServer
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ExtensionTest {
    @get:Rule
    val plans = TemporaryFolder()
    private lateinit var server: PlanServer
    private lateinit var service: ServiceController<RalveRaExtension>
    private val context by lazy { ApplicationProvider.getApplicationContext<Context>() }
    private val settingsStore by lazy { SettingsStore(context) }
    /**
     * A getter, so it always reads the current service's types list; the casts assume the feed
     * view is at index 0 and the countdown at index 1.
     */
    private val feedView get() = service.get().types[0] as FeedViewDataType
    private val countdown get() = service.get().types[1] as NextFeedCountdownDataType
    /**
     * Every RemoteViews pushed by this class's emitters, in arrival order; tests read last() for
     * the current render.
     */
    private val shown = mutableListOf<RemoteViews>()

    @Before
    fun setUp() {
        runBlocking {
            context.ralveRaSettingsDataStore.edit { it.clear() }
            settingsStore.setDeviceToken("RIDER")
        }
        // The plan mixes "time" strings with one "timeSec":1200 entry, which the field later shows
        // as 00:20:00. Waiting for five feeds confirms every event was parsed.
        plans.newFile("RIDER").writeText(
            """{"events":[{"time":"00:00:00","message":"SIP: 150 ml"},{"time":"00:10:00","message":"Gel"},
               {"timeSec":1200,"message":"SIP: 2"},{"time":"00:30:00","message":"Bar"},{"time":"02:00:00","message":"Gel 2"}]}"""
        )
        server = PlanServer(plans.root).start()
        System.setProperty("ralvera.baseUrl", server.baseUrl)
        KarooSystemService.reachable = true
        KarooSystemService.hardware = HardwareType.KAROO
        KarooSystemService.dispatched.clear()
        service = Robolectric.buildService(RalveRaExtension::class.java).create()
        // Both the on-disk cache for today and the repository's in-memory plan are awaited, since
        // tests read from each.
        waitUntil("today's plan") { PlanCache.loadToday(context) != null && PlanRepository.getCurrentPlan()?.feeds?.size == 5 }
    }

    @After
    fun tearDown() {
        feedView.stopView()
        countdown.stopView()
        service.destroy()
        server.stop()
    }

    /**
     * Returns "GONE" for hidden views, so assertions can tell a collapsed row from one showing
     * empty text, such as the divider's "".
     */
    private fun RemoteViews.show(id: Int): String {
        val view = apply(context, FrameLayout(context)).findViewById<TextView>(id)
        return if (view.visibility == View.VISIBLE) view.text.toString() else "GONE"
    }

    /**
     * Null when the text carries no spans. Otherwise exactly one ForegroundColorSpan must lie over
     * it, since single() throws on none or several.
     */
    private fun colourOf(views: RemoteViews, id: Int): Int? =
        (views.apply(context, FrameLayout(context)).findViewById<TextView>(id).text as? Spanned)
            ?.let { it.getSpans(0, it.length, ForegroundColorSpan::class.java).single().foregroundColor }

    private fun ride(seconds: Int) {
        KarooSystemService.elapsedTime(seconds * 1000L)
        settle()
    }

    /**
     * Returns the emitter so a test can cancel it later. It waits until the first feed is rendered
     * as the next one, which at elapsed zero is the 00:00:00 SIP.
     */
    private fun startFeedView() = ViewEmitter { shown += it }.also { emitter ->
        feedView.startView(context, ViewConfig(), emitter)
        waitUntil("the plan in the field") { shown.lastOrNull()?.show(R.id.feed_next) == "00:00:00 : SIP: 150 ml" }
    }

    @Test
    fun repositoryFetchesThroughTheProxyAndKeepsItsPlan() {
        assertEquals("Plan loaded", PlanRepository.getCurrentPlan()!!.statusText)

        // A 404 from the path ending /missing must leave the five earlier feeds in place; the
        // failure is only seen through the RalveRa log tag.
        System.setProperty("ralvera.baseUrl", server.baseUrl + "/missing")
        PlanRepository.refreshNow()
        waitUntil("the failed fetch") { ShadowLog.getLogsForTag("RalveRa").any { it.msg.startsWith("PlanRepository download failed") } }
        assertEquals(5, PlanRepository.getCurrentPlan()!!.feeds.size)

        System.setProperty("ralvera.baseUrl", server.baseUrl)
        // A token with no plan file yields an empty plan, which does replace the old one, unlike
        // the failed download.
        runBlocking { settingsStore.setDeviceToken("NOBODY") }
        PlanRepository.refreshNow()
        waitUntil("no plan") { PlanRepository.getCurrentPlan()!!.isEmptyPlan }
        assertEquals("No plan for today", PlanRepository.getCurrentPlan()!!.statusText)
    }

    @Test
    fun proxyFailures() {
        val karoo = KarooSystemService(context)
        fun failure(token: String) = runCatching { runBlocking { KarooRalveRaApi.fetchPlan(karoo, token) } }.exceptionOrNull()
        // A blank token is refused with IllegalArgumentException. A wrong path gives an
        // IOException naming the HTTP status.
        assertTrue(failure(" ") is IllegalArgumentException)
        System.setProperty("ralvera.baseUrl", server.baseUrl + "/missing")
        assertTrue(failure("RIDER").let { it is IOException && it.message!!.startsWith("Karoo proxy HTTP 404") })
        // Stopping the server while keeping its base URL makes the next request fail to connect
        // instead of getting an answer, which is reported as "Karoo proxy error".
        server.stop()
        System.setProperty("ralvera.baseUrl", server.baseUrl)
        assertTrue(failure("RIDER").let { it is IOException && it.message!!.startsWith("Karoo proxy error") })
    }

    @Test
    fun feedViewShowsTimerNextUpcomingAndPast() {
        runBlocking { settingsStore.setMaxFeedLines(2) }
        startFeedView()
        ride(1200)
        val views = shown.last()
        assertEquals(
            listOf("00:20:00", "00:20:00 : SIP: 2", "00:30:00 : Bar", "GONE", "", "00:10:00 : Gel", "00:00:00 : SIP: 150 ml", "GONE"),
            listOf(R.id.feed_timer, R.id.feed_next, R.id.feed_upcoming_1, R.id.feed_upcoming_2, R.id.feed_divider,
                R.id.feed_past_1, R.id.feed_past_2, R.id.feed_past_3).map { views.show(it) }
        )
        assertEquals(Color.rgb(66, 165, 245), colourOf(views, R.id.feed_next))
        assertEquals(null, colourOf(views, R.id.feed_upcoming_1))
    }

    @Test
    fun feedAlarmsOncePerPassedFeedUntilIdle() {
        runBlocking { settingsStore.setAlarmTimeSeconds(5) }
        startFeedView()
        // Ticks 1 and 2 both lie past the 00:00:00 feed, yet exactly one alert and one beep
        // pattern are expected.
        ride(1)
        ride(2)
        // Five rounds of Tone(880, 300) followed by a silent Tone(null, 700), one round per alarm
        // second, matching the 5000 alert duration in the InRideAlert below.
        val beeps = List(5) { listOf(Tone(880, 300), Tone(null, 700)) }.flatten()
        assertEquals(
            listOf(
                InRideAlert("00:00:00_SIP: 150 ml", R.drawable.cblogo, "RalveRa", "SIP: 150 ml", 5000, R.color.ralvera_red, R.color.white),
                PlayBeepPattern(beeps)
            ),
            KarooSystemService.dispatched
        )
        assertEquals("SIP: 150 ml", AlarmState.getActiveFeed()!!.message)

        // Idle resets the timer to 00:00:00 and lets the feed alarm again. On K2 hardware, tick 1
        // adds a third and fourth dispatch, and that beep pattern starts with frequency 5000
        // instead of 880.
        KarooSystemService.rideState(RideState.Idle)
        settle()
        assertEquals("00:00:00", shown.last().show(R.id.feed_timer))
        KarooSystemService.hardware = HardwareType.K2
        ride(1)
        assertEquals(4, KarooSystemService.dispatched.size)
        assertEquals(5000, (KarooSystemService.dispatched.last() as PlayBeepPattern).tones.first().frequency)
    }

    @Test
    fun feedViewWithoutKarooAndAfterStop() {
        // With the Karoo unreachable, the field renders a failure message in the next-feed slot
        // instead of a plan.
        KarooSystemService.reachable = false
        feedView.startView(context, ViewConfig(), ViewEmitter { shown += it })
        settle()
        assertEquals("Karoo connection failed", shown.last().show(R.id.feed_next))

        KarooSystemService.reachable = true
        val removed = startFeedView()
        val current = startFeedView()
        // Removing an earlier session's view leaves the newer one running; removing that one stops it.
        removed.cancel()
        var count = shown.size
        ride(1200)
        assertTrue(shown.size > count)
        current.cancel()
        count = shown.size
        ride(0)
        assertEquals(count, shown.size)
    }

    @Test
    fun countdownToTheNextFeed() {
        val first = mutableListOf<RemoteViews>()
        val second = mutableListOf<RemoteViews>()
        val firstView = ViewEmitter { first += it }
        val secondView = ViewEmitter { second += it }
        countdown.startView(context, ViewConfig(), firstView)
        // single() holds because startView renders Loading at once, before any settle and before
        // the plan reaches the view.
        assertEquals("Loading", first.single().show(R.id.next_message))
        countdown.startView(context, ViewConfig(), secondView)
        waitUntil("the plan") { second.last().show(R.id.next_message) == "SIP: 150 ml" }
        assertEquals("00:00", second.last().show(R.id.next_countdown))
        assertEquals(Color.rgb(66, 165, 245), colourOf(second.last(), R.id.next_message))

        // at returns both views' countdown and message after one tick. At 601 s the 1200 s feed is
        // 599 s away, shown as 09:59. At 1801 s the 1800 s bar has passed, and the 7200 s Gel 2 is
        // 5399 s away, shown with hours as 1:29:59. Past the last feed, both views read --:-- No
        // feed.
        fun at(seconds: Int) = ride(seconds).let { listOf(first, second).map { it.last().show(R.id.next_countdown) + " " + it.last().show(R.id.next_message) } }
        assertEquals(List(2) { "09:59 SIP: 2" }, at(601))
        assertEquals(List(2) { "1:29:59 Gel 2" }, at(1801))
        assertEquals(List(2) { "--:-- No feed" }, at(7201))

        // A removed view gets no more renders while the other goes on; the last one stops them all.
        firstView.cancel()
        val count = first.size
        ride(0)
        assertEquals(count, first.size)
        assertEquals("00:00", second.last().show(R.id.next_countdown))
        secondView.cancel()
        val total = first.size + second.size
        ride(601)
        assertEquals(total, first.size + second.size)
    }

    @Test
    fun settingsRemoteView() {
        // Only the status text is set in the state, so both edit fields come out empty.
        val views = FeedViewRemoteRenderer.renderSettings(context, MainUiState(statusText = "Saved"))
        assertEquals(listOf("Saved", "", ""), listOf(R.id.statusText, R.id.tokenEditText, R.id.alarmTimeEditText).map { views.show(it) })
    }
}

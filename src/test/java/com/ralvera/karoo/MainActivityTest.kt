/*
 * Drives MainActivity through Robolectric and ComposeTree against a local plan server fed from a
 * temporary folder of pipe-separated plan files. Every test clears the settings DataStore, writes
 * plans for DEMORIDER and RIDER2, and points ralvera.baseUrl at the server. start tears down any
 * running activity before building a new one, so one test can restart the app and see what was
 * kept. Assertions read the screen as a flat list of semantics texts in tree order, and read the
 * view model's uiState for status that is not on screen. tearDown destroys the activity and
 * settles before stopping the server.
 */
package com.ralvera.karoo

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.ralvera.karoo.data.PlanCache
import com.ralvera.karoo.data.RalveRaSettings
import com.ralvera.karoo.data.RalveRaApi
import com.ralvera.karoo.data.SettingsStore
import com.ralvera.karoo.data.ralveRaSettingsDataStore
import kotlinx.coroutines.flow.first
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
import org.robolectric.android.controller.ActivityController
import planserver.PlanServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val plans = TemporaryFolder()
    private lateinit var server: PlanServer
    private val context by lazy { ApplicationProvider.getApplicationContext<Context>() }
    private val settingsStore by lazy { SettingsStore(context) }
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // One process runs every test, but each test has its own Application: the view model factory
        // that lifecycle keeps for the process must not hand an earlier test's Application on.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        runBlocking { context.ralveRaSettingsDataStore.edit { it.clear() } }
        plan("DEMORIDER", "00:00:00" to "SIP: 150 ml", "00:10:00" to "Gel", "00:20:00" to "Bar", "00:30:00" to "Gel 2", "00:40:00" to "SIP: 2")
        plan("RIDER2", "00:05:00" to "Rider two")
        server = PlanServer(plans.root).start()
        System.setProperty("ralvera.baseUrl", server.baseUrl)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // Runs out Compose's pending frame, so that the next test's frames are not waited for in vain.
        settle()
        server.stop()
    }

    /**
     * Each file holds one line of records joined by |, each record time=...;message=...; the file
     * is named after the token expected to fetch it.
     */
    private fun plan(token: String, vararg feeds: Pair<String, String>) =
        plans.newFile(token).writeText(feeds.joinToString("|") { "time=${it.first};message=${it.second}" })

    private fun start(): ComposeTree {
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The settle after setup lets the first composition and frames run before callers read
        // texts.
        return ComposeTree(controller!!.get()).also { settle() }
    }

    private fun ComposeTree.waitFor(text: String) = waitUntil("'$text'") { text in texts() }

    private fun viewModel() = ViewModelProvider(controller!!.get())[MainViewModel::class.java]

    /** Waits until the fetch has ended with feeds; the status is then on screen no more. */
    private fun waitForPlan() = waitUntil("the plan") { viewModel().uiState.value.let { !it.isLoading && it.feeds.isNotEmpty() } }

    @Test
    fun startFetchesCachesAndListsPlan() {
        val screen = start()
        waitForPlan()
        settle()
        // Expected order: the Settings button, the elapsed timer at 00:00:00, then DEMORIDER's
        // five feeds in time order.
        assertEquals(
            listOf("Settings", "00:00:00", "00:00:00 : SIP: 150 ml", "00:10:00 : Gel", "00:20:00 : Bar", "00:30:00 : Gel 2", "00:40:00 : SIP: 2"),
            screen.texts()
        )
        assertEquals(5, PlanCache.loadToday(context)!!.feeds.size)
        assertEquals("Plan downloaded", viewModel().uiState.value.statusText)
    }

    @Test
    fun savedTokenIsUsedOnStart() {
        runBlocking { settingsStore.setDeviceToken("RIDER2") }
        start().waitFor("00:05:00 : Rider two")
    }

    @Test
    fun noFeedsAndOfflineBranches() {
        runBlocking { settingsStore.setDeviceToken("NOBODY") }
        val screen = start()
        screen.waitFor("No feeds found")
        // A ride tick after the fetch keeps its status.
        viewModel().onElapsedSecondsChanged(5)
        settle()
        assertTrue("No feeds found" in screen.texts())

        // A non-2xx answer with no plan cached for today.
        context.getSharedPreferences("ralvera_feed_view", Context.MODE_PRIVATE).edit().clear().commit()
        System.setProperty("ralvera.baseUrl", server.baseUrl + "/missing")
        val failed = start()
        waitUntil("the error") { failed.texts().any { it.startsWith("Fejl: HTTP 404") } }

        // No server at all, with today's plan cached.
        PlanCache.saveToday(context, "time=00:07:00;message=Cached")
        // With the server stopped every request fails to connect, so the cached 00:07:00 record is
        // shown and the status reports offline.
        server.stop()
        start().waitFor("00:07:00 : Cached")
        waitUntil("offline") { viewModel().uiState.value.statusText == "Offline - cached plan" }
    }

    @Test
    fun settingsAreEditedKeptAndRefreshed() {
        val screen = start()
        waitForPlan()
        screen.click("Settings")
        // Fields are indexed top to bottom: 0 is the token, 1 is max feed lines and 2 is alarm
        // seconds. The expected RalveRaSettings(2, 300, "RIDER2") shows 500 alarm seconds saved as
        // 300 and the token's spaces trimmed.
        screen.type(1, "2")
        screen.type(2, "500")
        screen.type(0, "  RIDER2 ")
        waitUntil("settings saved") { runBlocking { settingsStore.settings.first() } == RalveRaSettings(2, 300, "RIDER2") }
        // Refresh and then Back must bring up RIDER2's single feed on the main screen.
        screen.click("Refresh plan")
        screen.click("Back")
        screen.waitFor("00:05:00 : Rider two")

        val restarted = start()
        restarted.waitFor("00:05:00 : Rider two")
        restarted.click("Settings")
        waitUntil("the saved settings") { restarted.texts().containsAll(listOf("RIDER2", "2", "300")) }
        // 0 lines is saved as 1, and the field rebuilds from the stored value because the remember
        // key changed from 2 to 1.
        restarted.type(1, "0")
        waitUntil("lines clamped") { "1" in restarted.texts() }
    }

    @Test
    fun maxFeedLinesBoundsTheRows() {
        runBlocking { settingsStore.setMaxFeedLines(3) }
        val screen = start()
        waitForPlan()
        // Only feed rows contain " : ", so the count leaves out the Settings button and the timer.
        waitUntil("3 rows") { screen.texts().count { " : " in it } == 3 }
    }

    @Test
    fun rideTicksMoveTheFeedsAndAlarmOnce() {
        val screen = start()
        waitForPlan()
        val out = ByteArrayOutputStream()
        val console = System.out
        // Alarms are checked through stdout. System.out is swapped for a buffer and restored in
        // finally, even if the screen assertion fails.
        System.setOut(PrintStream(out, true))
        try {
            listOf(599, 600, 601).forEach { viewModel().onElapsedSecondsChanged(it) }
            settle()
            // After 601, the rows still ahead come first and the passed feeds follow, newest
            // first.
            assertEquals(
                listOf("Settings", "00:10:01", "00:20:00 : Bar", "00:30:00 : Gel 2", "00:10:00 : Gel", "00:00:00 : SIP: 150 ml"),
                screen.texts()
            )
            // 600 after 601 does not alarm Gel again. resetRide then lets 600 alarm it a second
            // time, and the jump to 1205 alarms the 1200 Bar. That gives two Gel lines and one Bar
            // line.
            viewModel().onElapsedSecondsChanged(600)
            viewModel().resetRide()
            viewModel().onElapsedSecondsChanged(600)
            // A tick that jumps over a feed's second still alarms it.
            viewModel().onElapsedSecondsChanged(1205)
        } finally {
            System.setOut(console)
        }
        assertEquals(2, out.toString().lines().count { it == "ALARM for 10 seconds: 00:10:00 Gel" })
        assertEquals(1, out.toString().lines().count { it == "ALARM for 10 seconds: 00:20:00 Bar" })

        // Restarting the activity connects RideStateManager again, which ticks 0 into the view model.
        controller!!.pause().stop().start().resume()
        screen.waitFor("00:00:00")
        assertEquals("Plan downloaded", viewModel().uiState.value.statusText)
    }

    @Test
    fun apiRules() {
        val blank = runCatching { runBlocking { RalveRaApi.fetchPlan(" ") } }.exceptionOrNull()
        assertTrue(blank is IllegalArgumentException)
        // An unknown token answers with a NO_PLAN body instead of throwing.
        assertTrue(runBlocking { RalveRaApi.fetchPlan("NOBODY") }.contains("NO_PLAN"))
        runBlocking {
            // 150 lines are clamped to 99, 0 alarm seconds to 1, and a blank token is stored as
            // empty.
            settingsStore.setMaxFeedLines(150)
            settingsStore.setAlarmTimeSeconds(0)
            settingsStore.setDeviceToken("   ")
            assertEquals(RalveRaSettings(99, 1, ""), settingsStore.settings.first())
        }
    }
}

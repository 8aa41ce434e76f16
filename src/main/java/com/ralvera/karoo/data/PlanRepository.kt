/*
 * Holds the latest feed plan in memory and refreshes it on one background thread every 30 seconds
 * once started. Each refresh fetches raw text through KarooRalveRaApi, parses it, stores it with
 * PlanCache and posts it to the registered listeners on the main thread. start must be called
 * first: it stores the application context and the Karoo service, seeds the current plan from
 * today's cache and schedules the refresh loop. Until both values are set, refreshNow and
 * refreshPlan do nothing. stop clears the service, so refreshes that are already queued return
 * early.
 */
package com.ralvera.karoo.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ralvera.karoo.extension.FeedPlanParser
import com.ralvera.karoo.extension.FeedPlanResult
import io.hammerhead.karooext.KarooSystemService
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

object PlanRepository {
    private const val TAG = "RalveRa"
    // Used when no device token has been configured in the settings
    private const val FALLBACK_DEVICE_TOKEN = "DEVICE_TOKEN_PLACEHOLDER"
    private const val REFRESH_INTERVAL_SECONDS = 30L

    /**
     * Listener calls are posted through this handler, so listeners always run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the scheduled refreshes and the refreshNow requests one after another,
     * and runBlocking inside refreshPlan blocks only this thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val isFetchRunning = AtomicBoolean(false)
    /**
     * Copy-on-write lets notifyListeners iterate while listeners are added or removed from other
     * threads. Adding the same lambda instance twice stores it only once.
     */
    private val listeners = CopyOnWriteArraySet<(FeedPlanResult) -> Unit>()

    @Volatile
    private var applicationContext: Context? = null

    @Volatile
    private var karooSystem: KarooSystemService? = null

    @Volatile
    private var currentPlan: FeedPlanResult? = null

    @Volatile
    private var scheduledRefresh: ScheduledFuture<*>? = null

    fun start(context: Context, karooSystemService: KarooSystemService) {
        applicationContext = context.applicationContext
        karooSystem = karooSystemService
        loadCachedPlan()

        // A schedule that is still live means start already ran, so a second call triggers one
        // immediate refresh instead of creating a second loop.
        if (scheduledRefresh != null && scheduledRefresh?.isCancelled == false && scheduledRefresh?.isDone == false) {
            Log.d(TAG, "PlanRepository already started")
            refreshNow()
            return
        }

        Log.d(TAG, "PlanRepository starting")
        // The initial delay of 0 fetches at once. Because the delay is fixed, each run starts 30
        // seconds after the previous one ends, so a 10-second fetch puts runs about 40 seconds
        // apart.
        scheduledRefresh = executor.scheduleWithFixedDelay(
            { refreshPlan() },
            0,
            REFRESH_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        )
    }

    fun stop() {
        Log.d(TAG, "PlanRepository stopping")
        // Passing false lets a fetch that is already in progress finish. The application context
        // is kept, so getCurrentPlan still works after stop.
        scheduledRefresh?.cancel(false)
        scheduledRefresh = null
        karooSystem = null
        isFetchRunning.set(false)
    }

    fun refreshNow() {
        if (applicationContext == null || karooSystem == null) {
            Log.d(TAG, "PlanRepository refresh skipped - repository not connected")
            return
        }

        executor.execute { refreshPlan() }
    }

    fun addListener(listener: (FeedPlanResult) -> Unit) {
        listeners.add(listener)
        // A new listener receives the plan already held, posted so it runs after this call
        // returns, and it receives later updates through notifyListeners.
        currentPlan?.let { plan -> mainHandler.post { listener(plan) } }
    }

    fun removeListener(listener: (FeedPlanResult) -> Unit) {
        listeners.remove(listener)
    }

    fun getCurrentPlan(): FeedPlanResult? = currentPlan

    private fun loadCachedPlan() {
        val context = applicationContext ?: return
        PlanCache.loadToday(context)?.let { plan ->
            currentPlan = plan
            Log.d(TAG, "PlanRepository loaded cached plan with ${plan.feeds.size} feeds")
            notifyListeners(plan)
        }
    }

    private fun refreshPlan() {
        val context = applicationContext ?: return
        val karoo = karooSystem ?: return

        // Only the caller that flips the flag from false to true fetches, and the finally block
        // clears it again.
        if (!isFetchRunning.compareAndSet(false, true)) {
            Log.d(TAG, "PlanRepository refresh skipped - fetch already running")
            return
        }

        try {
            val settingsStore = SettingsStore(context)
            // Waits for the first emission of the settings flow. A blank device token is replaced
            // by the fallback value.
            val settings = runBlocking { settingsStore.settings.first() }
            val deviceToken = settings.deviceToken.ifBlank { FALLBACK_DEVICE_TOKEN }
            Log.d(TAG, "PlanRepository Karoo download starting")

            val raw = runBlocking {
                KarooRalveRaApi.fetchPlan(karoo, deviceToken)
            }
            val parsed = FeedPlanParser.parse(raw)

            // The cache is written only after parsing succeeds, so a response that cannot be
            // parsed never replaces the stored plan.
            PlanCache.saveToday(context, raw)
            currentPlan = parsed
            Log.d(TAG, "PlanRepository download successful: ${parsed.feeds.size} feeds")
            notifyListeners(parsed)
        } catch (e: Exception) {
            Log.e(TAG, "PlanRepository download failed: ${e.javaClass.simpleName}: ${e.message}", e)
            // After a failure, a plan already in memory is kept. Today's cache is read only if
            // nothing has been loaded yet.
            if (currentPlan == null) {
                loadCachedPlan()
            }
        } finally {
            isFetchRunning.set(false)
        }
    }

    private fun notifyListeners(plan: FeedPlanResult) {
        mainHandler.post {
            listeners.forEach { listener ->
                try {
                    listener(plan)
                } catch (e: Exception) {
                    Log.e(TAG, "PlanRepository listener failed", e)
                }
            }
        }
    }
}

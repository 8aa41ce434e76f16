/*
 * Keeps one raw plan response in private shared preferences, stored with the local date it was
 * saved, so the plan can be reused only on that same calendar day. saveToday writes the text and
 * the date together. loadToday returns null if the stored date is not today, if the text is
 * missing or blank, or if parsing it throws.
 */
package com.ralvera.karoo.data

import android.content.Context
import android.util.Log
import com.ralvera.karoo.extension.FeedPlanParser
import com.ralvera.karoo.extension.FeedPlanResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PlanCache {
    private const val PREFS_NAME = "ralvera_feed_view"
    private const val KEY_LAST_PLAN_RAW = "last_plan_raw"
    private const val KEY_LAST_PLAN_DATE = "last_plan_date"
    private const val TAG = "RalveRa"

    fun loadToday(context: Context): FeedPlanResult? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cachedDate = prefs.getString(KEY_LAST_PLAN_DATE, null)
        val today = currentDateString()

        // A plan saved on any earlier day fails this string comparison and is ignored, even though
        // it stays stored until the next save overwrites it.
        if (cachedDate != today) {
            Log.d(TAG, "Ignoring stale plan cache: cachedDate=$cachedDate today=$today")
            return null
        }

        val raw = prefs.getString(KEY_LAST_PLAN_RAW, null)
        if (raw.isNullOrBlank()) {
            Log.d(TAG, "No cached plan found for today")
            return null
        }

        // A parse failure is logged and reported as null, the same as having no cached plan, so
        // callers never see the exception.
        return try {
            FeedPlanParser.parse(raw)
        } catch (e: Exception) {
            Log.e(TAG, "Failed parsing cached plan", e)
            null
        }
    }

    fun saveToday(context: Context, rawResponse: String) {
        val today = currentDateString()
        // Both keys go into one editor, so they are applied together, and apply writes to disk in
        // the background without blocking the caller.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_PLAN_RAW, rawResponse)
            .putString(KEY_LAST_PLAN_DATE, today)
            .apply()
        Log.d(TAG, "Saved plan cache for $today")
    }

    private fun currentDateString(): String {
        // Locale.US keeps the digits the same on any device locale, so saved and compared strings
        // match. The default time zone is used, so a new day begins at local midnight.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return formatter.format(Date())
    }
}

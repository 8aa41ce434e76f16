/*
 * Turns a raw plan string into a FeedPlanResult, picking a parser from the first character after
 * trimming: a JSON object, a JSON array, or a pipe-and-semicolon text form. Each path reduces its
 * entries to FeedRecords and sorts them by timeInSeconds. Each path then sets the status to "Plan
 * loaded" or "No plan for today" and marks the plan empty when no records survive. No path here
 * sets isError to true.
 */
package com.ralvera.karoo.extension

import com.ralvera.karoo.data.FeedRecord
import org.json.JSONArray
import org.json.JSONObject

object FeedPlanParser {

    fun parse(raw: String): FeedPlanResult {
        val s = raw.trim()
        // Input that is only whitespace counts as empty, so it returns an empty plan before any
        // parser runs.
        if (s.isEmpty()) {
            return FeedPlanResult(
                feeds = emptyList(),
                statusText = "No plan for today",
                isEmptyPlan = true
            )
        }
        // Only the first character decides the parser. For example, "  [ {...} ]" trims to start
        // with "[" and goes to the array parser, while "time=00:30:00;type=Gel" falls to the text
        // form.
        return when {
            s.startsWith("{") -> parseJsonObject(s)
            s.startsWith("[") -> parseJsonArray(s)
            else -> parseLegacyFormat(s)
        }
    }

    private fun parseJsonObject(json: String): FeedPlanResult {
        val root = JSONObject(json)
        val errorCode = root.optString("error")
        val errorMessage = root.optString("message")
        // A NO_PLAN error code is reported as an ordinary empty day rather than an error, and the
        // message field is shown when it is not blank.
        if (errorCode == "NO_PLAN") {
            return FeedPlanResult(
                feeds = emptyList(),
                statusText = errorMessage.ifBlank { "No plan for today" },
                isError = false,
                isEmptyPlan = true
            )
        }
        // Either "events" or "feeds" is accepted as the list key, and "events" wins when both are
        // present.
        val events = root.optJSONArray("events") ?: root.optJSONArray("feeds")
        if (events != null) {
            val feeds = parseEventsArray(events)
            return FeedPlanResult(
                feeds = feeds,
                statusText = if (feeds.isNotEmpty()) "Plan loaded" else "No plan for today",
                isError = false,
                isEmptyPlan = feeds.isEmpty()
            )
        }
        // An object with no list and no NO_PLAN code still yields an empty plan, using any message
        // as the status.
        return FeedPlanResult(
            feeds = emptyList(),
            statusText = errorMessage.ifBlank { "No plan for today" },
            isError = false,
            isEmptyPlan = true
        )
    }

    private fun parseJsonArray(json: String): FeedPlanResult {
        val feeds = parseEventsArray(JSONArray(json))
        return FeedPlanResult(
            feeds = feeds,
            statusText = if (feeds.isNotEmpty()) "Plan loaded" else "No plan for today",
            isError = false,
            isEmptyPlan = feeds.isEmpty()
        )
    }

    private fun parseEventsArray(array: JSONArray): List<FeedRecord> =
        buildList {
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped.
                val obj = array.optJSONObject(i) ?: continue
                // A "time" string takes precedence over a numeric "timeSec". For example, timeSec
                // 3725 becomes "01:02:05".
                val time = when {
                    obj.has("time") -> obj.optString("time").trim()
                    obj.has("timeSec") -> formatTimeSec(obj.optInt("timeSec"))
                    else -> ""
                }
                val type = obj.optString("type").trim()
                val message = obj.optString("message").trim()
                // A blank eventId is stored as null rather than as an empty string.
                val eventId = obj.optString("eventId").trim().takeIf { it.isNotBlank() }
                // Entries whose time ends up blank are dropped.
                if (time.isNotBlank()) {
                    add(
                        FeedRecord(
                            time = time,
                            type = type.ifBlank { "Feed" },
                            message = message.ifBlank { type.ifBlank { "Feed" } },
                            eventId = eventId
                        )
                    )
                }
            }
        }.sortedBy { it.timeInSeconds() }

    // Legacy plain-text fallback: "time=...;type=...;message=...;eventId=...|..."
    private fun parseLegacyFormat(raw: String): FeedPlanResult {
        // Each "|" segment becomes at most one record. Within a segment, each ";" piece splits on
        // the first "=" only, so values may contain "=", and pieces without "=" are ignored. For
        // example, "time=00:30:00;type=Gel|time=01:00:00" yields two records.
        val feeds = raw.split("|").mapNotNull { part ->
            val map = part.split(";").mapNotNull {
                val kv = it.split("=", limit = 2)
                if (kv.size == 2) kv[0].trim() to kv[1].trim() else null
            }.toMap()
            val time = map["time"].orEmpty()
            // Segments without a time are skipped via the mapNotNull label.
            if (time.isBlank()) return@mapNotNull null
            FeedRecord(
                time = time,
                type = map["type"].orEmpty().ifBlank { "Feed" },
                message = map["message"].orEmpty().ifBlank {
                    // The message falls back to the type and then to "Feed", matching the JSON
                    // path.
                    map["type"].orEmpty().ifBlank { "Feed" }
                },
                eventId = map["eventId"]?.trim()?.takeIf { it.isNotBlank() }
            )
        }.sortedBy { it.timeInSeconds() }
        return FeedPlanResult(
            feeds = feeds,
            statusText = if (feeds.isNotEmpty()) "Plan loaded" else "No plan for today",
            isError = false,
            isEmptyPlan = feeds.isEmpty()
        )
    }

    /**
     * Hours do not wrap at 24. For example, 90061 seconds gives 25 hours, 1 minute and 1 second,
     * which formats as "25:01:01".
     */
    private fun formatTimeSec(seconds: Int): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return String.format("%02d:%02d:%02d", h, m, s)
    }
}

/*
 * Feeds FeedPlanParser and FeedParser plan text in each accepted shape: an events object, a feeds
 * object, a bare array, and pipe-separated key=value records. Each parsed record is compared as
 * one "time type message eventId" string.
 */
package com.ralvera.karoo

import com.ralvera.karoo.data.FeedParser
import com.ralvera.karoo.data.FeedRecord
import com.ralvera.karoo.extension.FeedPlanParser
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    private fun lines(feeds: List<FeedRecord>) = feeds.map { "${it.time} ${it.type} ${it.message} ${it.eventId}" }

    @Test
    fun parsesEventsObjectSortedByTime() {
        // timeSec 3725 becomes 01:02:05. A missing type defaults to Feed and a missing message to
        // the type. The entry with no time is dropped, the feeds array is ignored because events
        // is present, and the output is sorted by time.
        val plan = FeedPlanParser.parse(
            """{"events":[{"time":"00:20:00","type":"Gel","message":"Gel 1","eventId":"b"},
               {"timeSec":3725,"type":"Drink"},{"time":"00:05:00","message":"SIP: 100 ml"},{"type":"no time"}],
               "feeds":[{"time":"00:01:00"}]}"""
        )
        assertEquals(
            listOf("00:05:00 Feed SIP: 100 ml null", "00:20:00 Gel Gel 1 b", "01:02:05 Drink Drink null"),
            lines(plan.feeds)
        )
        assertEquals("Plan loaded", plan.statusText)
    }

    @Test
    fun otherShapesOfPlan() {
        assertEquals(listOf("00:01:00 Feed Feed null"), lines(FeedPlanParser.parse("""{"feeds":[{"time":"00:01:00"}]}""").feeds))
        assertEquals(listOf("00:02:00 Gel Gel null", "00:03:00 Feed x null"),
            lines(FeedPlanParser.parse("""[{"time":"00:03:00","message":"x"},{"time":"00:02:00","type":"Gel"}]""").feeds))
        // Only the first = splits a pair, so message=a=b keeps "a=b". A part without = is skipped,
        // and a record without a time is dropped.
        assertEquals(listOf("00:02:00 Bar a=b 7", "00:09:00 Gel Gel null"),
            lines(FeedPlanParser.parse("time=00:09:00;type=Gel|type=Bar;time=00:02:00;message=a=b;eventId=7;junk|type=none").feeds))
    }

    @Test
    fun emptyPlans() {
        // NO_PLAN gives an empty plan that is not an error, with the message as status or "No plan
        // for today" by default; blank input is an empty plan too.
        val noPlan = FeedPlanParser.parse("""{"error":"NO_PLAN","message":"Rest day"}""")
        assertTrue(noPlan.isEmptyPlan && !noPlan.isError && noPlan.feeds.isEmpty())
        assertEquals("Rest day", noPlan.statusText)
        assertEquals("No plan for today", FeedPlanParser.parse("""{"error":"NO_PLAN"}""").statusText)
        assertTrue(FeedPlanParser.parse("  \n").isEmptyPlan)
    }

    @Test(expected = JSONException::class)
    fun malformedJsonThrows() {
        FeedPlanParser.parse("""{"events":[""")
    }

    @Test
    fun parsesMultipleRecords() {
        // Unlike FeedPlanParser, missing fields stay empty strings here. junk and the empty record
        // after the final | yield no records.
        val feeds = FeedParser.parseMultipleRecords(" time=00:10:00;type=Gel;message=a=b | noequals;time=00:20:00 | junk |")
        assertEquals(listOf(FeedRecord("a=b", "00:10:00", "Gel"), FeedRecord("", "00:20:00", "")), feeds)
    }
}

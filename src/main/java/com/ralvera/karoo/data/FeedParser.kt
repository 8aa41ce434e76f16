/*
 * Turns pipe-separated text, where each record is a semicolon list of key=value pairs, into
 * FeedRecord objects.
 */
package com.ralvera.karoo.data

object FeedParser {
    fun parseMultipleRecords(data: String): List<FeedRecord> {
        val result = mutableListOf<FeedRecord>()

        val records = data.split("|")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        for (record in records) {
            var message = ""
            var time = ""
            var type = ""

            for (part in record.split(";")) {
                // limit = 2 keeps any further '=' inside the value, so message=a=b yields a=b;
                // parts without '=' are skipped.
                val kv = part.split("=", limit = 2)
                if (kv.size != 2) continue

                // Unknown keys are ignored, and a repeated key overwrites the earlier value.
                when (kv[0]) {
                    "message" -> message = kv[1]
                    "time" -> time = kv[1]
                    "type" -> type = kv[1]
                }
            }

            // A record is kept if any of its three fields is non-blank.
            if (message.isNotBlank() || time.isNotBlank() || type.isNotBlank()) {
                result += FeedRecord(
                    message = message,
                    time = time,
                    type = type
                )
            }
        }

        return result
    }
}

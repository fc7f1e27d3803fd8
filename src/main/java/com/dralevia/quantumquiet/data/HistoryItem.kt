/*
 * Records one quiet period: its label, emoji, kind, start and end times, and held and calls
 * counts. It converts to and from a JSONObject, with toJson and fromJson using the same key names.
 */
package com.dralevia.quantumquiet.data

import org.json.JSONObject

data class HistoryItem(
    val label: String,
    val emoji: String,
    val kind: String,
    val startAt: Long,
    val endAt: Long,
    val held: Int,
    val calls: Int,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("label", label).put("emoji", emoji).put("kind", kind)
        .put("startAt", startAt).put("endAt", endAt).put("held", held).put("calls", calls)

    companion object {
        // An absent emoji or kind falls back to 🤫 or all, while missing times and counts read as
        // zero.
        fun fromJson(o: JSONObject) = HistoryItem(
            label = o.optString("label"),
            emoji = o.optString("emoji", "🤫"),
            kind = o.optString("kind", "all"),
            startAt = o.optLong("startAt"),
            endAt = o.optLong("endAt"),
            held = o.optInt("held"),
            calls = o.optInt("calls"),
        )
    }
}

/*
 * Holds the app's groups, sessions, schedules, history, settings and running totals as one value
 * and converts it to and from a single JSON object. Each list is written by its element type's own
 * toJson and read back through that type's fromJson. The keys written in toJson must match the
 * ones read in fromJson, or a saved state loads back with empty or zero fields.
 */
package com.dralevia.quantumquiet.data

import org.json.JSONArray
import org.json.JSONObject

/** The whole app state. */
data class AppData(
    val groups: List<QuietGroup> = emptyList(),
    val sessions: List<Session> = emptyList(),
    val schedules: List<Schedule> = emptyList(),
    val history: List<HistoryItem> = emptyList(),
    val settings: Settings = Settings(),
    val totalMs: Long = 0L,
    val totalSessions: Int = 0,
    val totalHeld: Int = 0,
    val totalCalls: Int = 0,
) {
    /**
     * Tags the object with an app name and a format number; passing false leaves the sessions key
     * out entirely.
     */
    fun toJson(withSessions: Boolean = true): JSONObject {
        val o = JSONObject()
            .put("app", "QuantumQuiet")
            .put("format", 1)
            .put("groups", JSONArray(groups.map { it.toJson() }))
            .put("schedules", JSONArray(schedules.map { it.toJson() }))
            .put("history", JSONArray(history.map { it.toJson() }))
            .put("settings", settings.toJson())
            .put("totalMs", totalMs)
            .put("totalSessions", totalSessions)
            .put("totalHeld", totalHeld)
            .put("totalCalls", totalCalls)
        if (withSessions) o.put("sessions", JSONArray(sessions.map { it.toJson() }))
        return o
    }

    companion object {
        /**
         * Absent totals read back as zero through optLong and optInt; the app and format keys
         * written by toJson are never checked here.
         */
        fun fromJson(o: JSONObject) = AppData(
            groups = objects(o.optJSONArray("groups")).map(QuietGroup::fromJson),
            sessions = objects(o.optJSONArray("sessions")).map(Session::fromJson),
            schedules = objects(o.optJSONArray("schedules")).map(Schedule::fromJson),
            history = objects(o.optJSONArray("history")).map(HistoryItem::fromJson),
            settings = Settings.fromJson(o.optJSONObject("settings")),
            totalMs = o.optLong("totalMs"),
            totalSessions = o.optInt("totalSessions"),
            totalHeld = o.optInt("totalHeld"),
            totalCalls = o.optInt("totalCalls"),
        )
    }
}

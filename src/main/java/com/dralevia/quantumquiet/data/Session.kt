/*
 * Stores a quiet session as an immutable value and converts it to and from an org.json JSONObject.
 * toJson writes every property under a key of the same name. It nests apps and heldKeys as JSON
 * arrays and contacts as an array of each ContactRef's own JSON. fromJson reads back each of those
 * keys, and most scalar fields fall back to the constructor's defaults when absent.
 */
package com.dralevia.quantumquiet.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A quiet session: the [apps] and [contacts] allowed through, the span from [startAt] to [endAt],
 * and counters for what was held or passed during it.
 */
data class Session(
    val id: String = UUID.randomUUID().toString(),
    val kind: String = "all",
    val sourceId: String = "",
    val label: String = "",
    val emoji: String = "🤫",
    val color: Int = 1,
    val apps: List<String> = emptyList(),
    val contacts: List<ContactRef> = emptyList(),
    val silenceCalls: Boolean = true,
    val silenceTexts: Boolean = true,
    val level: String = "alarms",
    val startAt: Long = 0L,
    val endAt: Long = 0L,
    val held: Int = 0,
    val calls: Int = 0,
    val passed: Int = 0,
    val heldKeys: List<String> = emptyList(),
    val scheduleId: String = "",
) {
    /**
     * Each put returns the same JSONObject, so the chain yields the filled object. Default values
     * are written out rather than skipped, so a default Session still produces every key, with
     * empty strings and 0 timestamps.
     */
    fun toJson() = JSONObject()
        .put("id", id).put("kind", kind).put("sourceId", sourceId).put("label", label)
        .put("emoji", emoji).put("color", color)
        .put("apps", JSONArray(apps))
        .put("contacts", JSONArray(contacts.map { it.toJson() }))
        .put("silenceCalls", silenceCalls).put("silenceTexts", silenceTexts)
        .put("level", level)
        .put("startAt", startAt).put("endAt", endAt).put("held", held).put("calls", calls)
        .put("passed", passed).put("heldKeys", JSONArray(heldKeys)).put("scheduleId", scheduleId)

    companion object {
        // A missing or blank id gets a fresh random UUID, so reading the same id-less JSON twice
        // gives two different ids. Missing counters and timestamps read as 0, and missing silence
        // flags read as true.
        fun fromJson(o: JSONObject): Session {
            return Session(
                id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                kind = o.optString("kind", "all"),
                sourceId = o.optString("sourceId"),
                label = o.optString("label"),
                emoji = o.optString("emoji", "🤫"),
                color = o.optInt("color", 1),
                apps = strings(o.optJSONArray("apps")),
                contacts = objects(o.optJSONArray("contacts")).map { ContactRef.fromJson(it) },
                silenceCalls = o.optBoolean("silenceCalls", true), silenceTexts = o.optBoolean("silenceTexts", true),
                level = o.optString("level", "alarms"),
                startAt = o.optLong("startAt"), endAt = o.optLong("endAt"), held = o.optInt("held"),
                calls = o.optInt("calls"),
                passed = o.optInt("passed"), heldKeys = strings(o.optJSONArray("heldKeys")),
                scheduleId = o.optString("scheduleId", ""),
            )
        }
    }
}

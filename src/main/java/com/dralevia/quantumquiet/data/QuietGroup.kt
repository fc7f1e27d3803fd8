/*
 * Holds a named set of app identifiers and contact references, with flags for silencing calls and
 * texts. It converts to and from JSON. Any field missing from the JSON falls back to the same
 * default the constructor uses.
 */
package com.dralevia.quantumquiet.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class QuietGroup(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val emoji: String = "💼",
    val color: Int = 0,
    val apps: List<String> = emptyList(),
    val contacts: List<ContactRef> = emptyList(),
    val silenceCalls: Boolean = true,
    val silenceTexts: Boolean = true,
) {
    val isEmpty get() = apps.isEmpty() && contacts.isEmpty()
    fun toJson() = JSONObject().put("id", id).put("name", name).put("emoji", emoji).put("color", color)
        .put("apps", JSONArray(apps)).put("contacts", JSONArray(contacts.map { it.toJson() }))
        .put("silenceCalls", silenceCalls).put("silenceTexts", silenceTexts)
    companion object {
        // A blank or missing id gets a new random UUID, so reading the same JSON twice gives
        // different ids. Contact entries that are not objects are skipped.
        fun fromJson(o: JSONObject) = QuietGroup(
            id = o.optString("id").ifBlank { UUID.randomUUID().toString() }, name = o.optString("name"),
            emoji = o.optString("emoji", "💼"), color = o.optInt("color", 0),
            apps = strings(o.optJSONArray("apps")),
            contacts = objects(o.optJSONArray("contacts")).map { ContactRef.fromJson(it) },
            silenceCalls = o.optBoolean("silenceCalls", true), silenceTexts = o.optBoolean("silenceTexts", true)
        )
    }
}

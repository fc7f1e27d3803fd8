/*
 * Holds the app's preferences as an immutable value with a default for every property, and
 * converts it to and from a flat JSON object keyed by the property names. toJson writes each
 * field, and fromJson reads each key back with the same defaults as the constructor, so a null
 * object or a missing key gives the default value. keywordList turns the free-text keywords field
 * into normalised match terms.
 */
package com.dralevia.quantumquiet.data

import org.json.JSONObject

/** User-facing preferences, serialisable to and from JSON. */
data class Settings(
    val theme: String = "system",
    val lastMinutes: Int = 60,
    val allLevel: String = "alarms",
    val repeatCaller: Boolean = true,
    val keywordBreak: Boolean = false,
    val keywords: String = "urgent, emergency",
    val textsAllApps: Boolean = true,
    val endSummary: Boolean = true,
    val onboarded: Boolean = false,
    val prevFilter: Int = -1,
    val prevPolicy: String = "",
    val backupName: String = "My phone",
    val didSeed: Boolean = false,
) {
    /**
     * Writes all thirteen properties under their own names, so fromJson rebuilds an equal object
     * unless lastMinutes was outside its allowed range.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("theme", theme).put("lastMinutes", lastMinutes)
        .put("allLevel", allLevel).put("repeatCaller", repeatCaller)
        .put("keywordBreak", keywordBreak).put("keywords", keywords)
        .put("textsAllApps", textsAllApps).put("endSummary", endSummary)
        .put("onboarded", onboarded).put("prevFilter", prevFilter)
        .put("prevPolicy", prevPolicy).put("backupName", backupName)
        .put("didSeed", didSeed)

    /**
     * Splits on commas, semicolons or newlines, then trims and lowercases each piece; pieces
     * shorter than two characters, including empty ones, are dropped, so "Urgent;a,\n SOS" gives
     * [urgent, sos].
     */
    fun keywordList(): List<String> =
        keywords.split(',', ';', '\n')
            .map { it.trim().lowercase() }
            .filter { it.length >= 2 }

    companion object {
        fun fromJson(o: JSONObject?): Settings {
            if (o == null) return Settings()
            // lastMinutes is clamped to 1..1440, so a stored 0 becomes 1 and 2000 becomes 1440;
            // every other field keeps whatever value was stored.
            return Settings(
                theme = o.optString("theme", "system"),
                lastMinutes = o.optInt("lastMinutes", 60).coerceIn(1, 1440),
                allLevel = o.optString("allLevel", "alarms"),
                repeatCaller = o.optBoolean("repeatCaller", true),
                keywordBreak = o.optBoolean("keywordBreak", false),
                keywords = o.optString("keywords", "urgent, emergency"),
                textsAllApps = o.optBoolean("textsAllApps", true),
                endSummary = o.optBoolean("endSummary", true),
                onboarded = o.optBoolean("onboarded", false),
                prevFilter = o.optInt("prevFilter", -1),
                prevPolicy = o.optString("prevPolicy", ""),
                backupName = o.optString("backupName", "My phone"),
                didSeed = o.optBoolean("didSeed", false),
            )
        }
    }
}

/*
 * Defines the string constants for kinds, silence levels and repeat modes, and turns levels and
 * repeats into display text. It also has helpers that read org.json arrays and compare phone
 * numbers by their digits.
 */
package com.dralevia.quantumquiet.data

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

const val KIND_APPS = "apps"
const val KIND_CONTACTS = "contacts"
const val KIND_GROUP = "group"
const val KIND_ALL = "all"

// What Quiet Time does.
const val LEVEL_ALARMS = "alarms"
const val LEVEL_TOTAL = "total"
const val LEVEL_NOALARM = "noalarm"  // also silences alarms
const val LEVEL_PRIORITY = "priority"

const val REPEAT_WEEKLY = "weekly"
const val REPEAT_MONTHLY = "monthly"
const val REPEAT_YEARLY = "yearly"

/**
 * Any unmatched value, including LEVEL_ALARMS or an unknown string, gets "Smart silence".
 * levelHint uses the same fallback.
 */
fun levelLabel(level: String): String = when (level) {
    LEVEL_TOTAL -> "Total silence"
    LEVEL_NOALARM -> "+Alarm silence"
    LEVEL_PRIORITY -> "Priority only"
    else -> "Smart silence"
}

fun levelHint(level: String): String = when (level) {
    LEVEL_TOTAL -> "Nothing makes a sound, no media or alarms."
    LEVEL_NOALARM -> "Calls, text, apps, and alarms are silent, media still plays."
    LEVEL_PRIORITY -> "Only the people and apps your phone's Do Not Disturb settings allow."
    else -> "Calls, texts and app alerts are silent. Alarms and media still play."
}

/**
 * Any other repeat shows as "Once".
 */
val REPEATS = setOf(REPEAT_WEEKLY, REPEAT_MONTHLY, REPEAT_YEARLY)
fun repeatLabel(repeat: String): String = when (repeat) {
    REPEAT_WEEKLY -> "Every week"; REPEAT_MONTHLY -> "Every month"; REPEAT_YEARLY -> "Every year"; else -> "Once"
}

/**
 * A null array gives an empty list. Missing or null entries come back from optString as empty
 * strings, and the filter drops them.
 */
fun strings(a: JSONArray?): List<String> =
    a?.let { (0 until it.length()).map { i -> it.optString(i) }.filter(String::isNotEmpty) } ?: emptyList()

/** The array's object entries; entries that are not objects are skipped. */
fun objects(a: JSONArray?): List<JSONObject> =
    a?.let { (0 until it.length()).mapNotNull(it::optJSONObject) } ?: emptyList()

fun digitsOf(s: String) = s.filter(Char::isDigit)
/**
 * Compares at most the last 10 digits that both numbers share. For example, "+1 555 123 4567" and
 * "555-123-4567" both end in "5551234567". Below 7 shared digits, the full digit strings must be
 * equal and non-empty.
 */
fun sameNumber(a: String, b: String): Boolean {
    val da = digitsOf(a); val db = digitsOf(b)
    val n = min(min(da.length, db.length), 10)
    if (n < 7) return da.isNotEmpty() && da == db
    return da.takeLast(n) == db.takeLast(n)
}

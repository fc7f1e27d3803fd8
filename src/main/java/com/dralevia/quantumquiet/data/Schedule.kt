package com.dralevia.quantumquiet.data

import java.util.Calendar
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * One way to carve quiet time out of the day.
 *
 * A schedule OPENS a quiet window two ways, and CLOSES it one way:
 *  - **Daily**: open at [startMinute] each day ([repeatDaily]), close [durationMin] later.
 *  - **Date range** ([rangeStart] set): open at the start, close at the end, by itself.
 *  - **Repeating range** ([rangeRepeat] set): re-open each week/month/year from the [firstStart]/[firstEnd]
 *    anchor, bumped forward from [occurrence]. The date range is then just the *next* occurrence.
 */
data class Schedule(
    val id: String = UUID.randomUUID().toString(),
    val kind: String = "all",
    /** The id of what this schedule derives from, or "" for a custom schedule. */
    val sourceId: String = "",
    val label: String = "",
    val emoji: String = "🌙",
    /** Color index of this schedule. */
    val color: Int = 1,
    val apps: List<String> = emptyList(),          // package names
    val contacts: List<ContactRef> = emptyList(),
    val level: String = "alarms",
    val startMinute: Int = 9 * 60,
    val durationMin: Int = 60,
    val repeatDaily: Boolean = false,
    val enabled: Boolean = true,
    /** Per-window pause, kept apart from [enabled]. A repeating range drops it once its occurrence is
     *  rolled past. */
    val paused: Boolean = false,
    /** Epoch-millis this schedule is next armed for (see [rearmed]). */
    val nextAt: Long = 0L,
    /** A bounded quiet window [rangeStart]→[rangeEnd]. 0 [rangeEnd] = not a range. */
    val rangeStart: Long = 0L,
    val rangeEnd: Long = 0L,
    /** "", or one of [REPEATS] -- how a range recurs after each pass. Empty = a one-time window. */
    val rangeRepeat: String = "",
    /** The original anchor a repeating range recurs from, and how many occurrences have passed. */
    val firstStart: Long = 0L,
    val firstEnd: Long = 0L,
    val occurrence: Int = 0,
) {
    /** This schedule is a bounded date-range rather than a recurring daily time. */
    fun isRange(): Boolean = rangeEnd > 0L
    /** A range that recurs (vs. a one-time one-off). */
    val repeats: Boolean get() = isRange() && rangeRepeat in REPEATS

    /** The (start, end) date window for recurrence [k] of a repeating range — bumped forward `k` weeks,
     *  months or years from the anchor. k=0 IS the anchor itself. */
    fun occurrenceAt(k: Int): Pair<Long, Long> {
        // A zero anchor means none was recorded, so the current range serves as occurrence 0.
        val s = if (firstStart > 0L) firstStart else rangeStart
        val e = if (firstEnd > 0L) firstEnd else rangeEnd
        // Any value other than "monthly" or "yearly" steps by weeks, "weekly" included.
        val field = when (rangeRepeat) {
            REPEAT_MONTHLY -> Calendar.MONTH; REPEAT_YEARLY -> Calendar.YEAR; else -> Calendar.WEEK_OF_YEAR
        }
        // Each shift is measured from the anchor, never from the previous occurrence, so
        // Calendar's month-end clamping does not build up. Jan 31 plus 1 month gives Feb 28 or 29,
        // but plus 2 months still gives Mar 31. Wall-clock times are kept in the default time zone
        // across DST.
        fun shift(x: Long) = Calendar.getInstance().apply { timeInMillis = x; add(field, k) }.timeInMillis
        return shift(s) to shift(e)
    }

    /**
     * Advance a repeating range past every whole occurrence that has FULLY ended as of [now], returning the
     * schedule moved to the next live occurrence. Repeats: occurrence k is dead once `end(k) <= now`, so we
     * walk forward until the current one is live -- meaning an occurrence that is mid-window right now is
     * kept, not skipped. A one-time or daily schedule is returned unchanged.
     */
    fun rolledForward(now: Long = System.currentTimeMillis()): Schedule {
        if (!repeats) return this
        // 30s grace: an occurrence ending within the next half-minute counts as already over.
        var k = occurrence
        var (s, e) = occurrenceAt(k)
        var guard = 0
        // The guard caps the walk at 5000 steps, so a far-past or degenerate range cannot loop
        // forever. Each step recomputes from the anchor.
        while (e <= now + 30_000L && guard++ < 5000) { k++; val le = occurrenceAt(k); s = le.first; e = le.second }
        // If nothing was passed, the same instance is returned and any pause is kept.
        if (k == occurrence) return this
        // A pause belongs to the occurrence it was set in, so it ends with that occurrence.
        return copy(rangeStart = s, rangeEnd = e, occurrence = k, paused = false)
    }

    /** The millis to arm this schedule's wave at `now`: the range's start while it has not ended yet,
     *  else its next daily-time occurrence. A range that has fully ended gives 0. */
    fun armedNext(now: Long = System.currentTimeMillis()): Long = if (isRange()) {
        // A range that ENDS well after `now` arms at its START even if `now` is already inside it; only a
        // range that has ended (within a 30s grace) gives 0.
        if (rangeEnd > now + 30_000L) rangeStart else 0L
    } else nextOccurrence(startMinute, now)

    /** Copy with the schedule advanced past dead occurrences and re-armed, so a persisted schedule can
     *  never re-silence yesterday. */
    fun rearmed(now: Long = System.currentTimeMillis()): Schedule {
        // Roll forward before arming, because armedNext on the dead range would give 0 instead of
        // the next occurrence's start.
        val rolled = rolledForward(now)
        return rolled.copy(nextAt = rolled.armedNext(now))
    }

    /**
     * Re-anchor at the current range, discarding the old anchor + occurrence counter, so later
     * occurrences are measured from the current range's times instead of a stale original anchor.
     */
    fun withNewAnchor(): Schedule {
        // rangeStart and rangeEnd stay as they are, so occurrenceAt(0) now equals the current
        // range.
        return copy(firstStart = rangeStart, firstEnd = rangeEnd, occurrence = 0)
    }

    /**
     * Keys here must match those read in fromJson, or the field falls back to its default on
     * reload.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("kind", kind).put("sourceId", sourceId).put("label", label).put("emoji", emoji)
        .put("color", color).put("apps", JSONArray(apps))
        .put("contacts", JSONArray(contacts.map { it.toJson() }))
        .put("level", level).put("startMinute", startMinute).put("durationMin", durationMin)
        .put("repeatDaily", repeatDaily).put("enabled", enabled).put("paused", paused).put("nextAt", nextAt)
        .put("rangeStart", rangeStart).put("rangeEnd", rangeEnd).put("rangeRepeat", rangeRepeat)
        .put("firstStart", firstStart).put("firstEnd", firstEnd).put("occurrence", occurrence)

    companion object {
        // A missing or blank id gets a fresh UUID on each load. startMinute is clamped to 0..1439
        // (00:00–23:59) and durationMin to 1..1440.
        fun fromJson(o: JSONObject) = Schedule(
            id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
            kind = o.optString("kind", "all"), sourceId = o.optString("sourceId"),
            label = o.optString("label"),
            emoji = o.optString("emoji", "🌙"), color = o.optInt("color", 1),
            apps = strings(o.optJSONArray("apps")),
            contacts = objects(o.optJSONArray("contacts")).map { ContactRef.fromJson(it) },
            level = o.optString("level", "alarms"),
            startMinute = o.optInt("startMinute", 9 * 60).coerceIn(0, 1439),
            durationMin = o.optInt("durationMin", 60).coerceIn(1, 24 * 60),
            repeatDaily = o.optBoolean("repeatDaily", false),
            enabled = o.optBoolean("enabled", true),
            paused = o.optBoolean("paused", false),
            nextAt = o.optLong("nextAt"),
            rangeStart = o.optLong("rangeStart", 0L),
            rangeEnd = o.optLong("rangeEnd", 0L),
            rangeRepeat = o.optString("rangeRepeat", ""),
            firstStart = o.optLong("firstStart", 0L), firstEnd = o.optLong("firstEnd", 0L),
            occurrence = o.optInt("occurrence", 0),
        )
        /** The earliest future instant matching this daily schedule's time-of-day. */
        fun nextOccurrence(startMinute: Int, after: Long = System.currentTimeMillis()): Long {
            val cal = Calendar.getInstance().apply {
                timeInMillis = after
                set(Calendar.HOUR_OF_DAY, startMinute / 60)
                set(Calendar.MINUTE, startMinute % 60)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            // An exact match counts as past. With startMinute 540, 09:00:00.000 today gives 09:00
            // tomorrow, while 08:59 gives 09:00 today. Adding a calendar day keeps 09:00 across a
            // DST change.
            if (cal.timeInMillis <= after) cal.add(Calendar.DAY_OF_YEAR, 1)
            return cal.timeInMillis
        }

        /** Why a range from [start] to [end] is too long for its repeat period, or null if it fits. */
        fun repeatProblem(repeat: String, start: Long, end: Long): String? {
            // This uses a fixed 86,400,000 ms day. Exactly 7 days passes as weekly, but 7 days and
            // 1 minute fails, and so does a week spanning a DST fall-back (169 h ≈ 7.04 days).
            val days = (end - start) / 86_400_000.0
            // A blank or unknown repeat is never a problem.
            return when (repeat) {
                REPEAT_WEEKLY -> if (days > 7) "A weekly range can last at most 7 days" else null
                REPEAT_MONTHLY -> if (days > 28) "A monthly range can last at most 28 days" else null
                REPEAT_YEARLY -> if (days > 365) "A yearly range can last at most 365 days" else null
                else -> null
            }
        }
    }
}

/*
 * Turns durations, instants and minutes of the day into short display text. Clock times go through
 * the platform time format, so 12- or 24-hour output follows the device setting. Dates use
 * best-fit patterns built from skeletons for the default locale. The duration helpers floor
 * milliseconds to whole minutes and all end up in fmtDuration.
 */
package com.dralevia.quantumquiet.ui

import android.content.Context
import android.text.format.DateFormat
import com.dralevia.quantumquiet.quiet.QuietEngine
import java.util.Calendar
import java.util.Date
import java.util.Locale

private fun pattern(skeleton: String) = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)

/** Minutes as "45 min", "2 h" or "2 h 15 min". */
fun fmtDuration(minutes: Int): String = when {
    minutes < 60 -> "$minutes min"
    minutes % 60 == 0 -> "${minutes / 60} h"
    else -> "${minutes / 60} h ${minutes % 60} min"
}

/** A total of quiet time, from milliseconds. */
fun fmtTotal(ms: Long): String = fmtDuration((ms / 60_000L).toInt())

/** A span of milliseconds, with whole days in front: "2 days 3 h". */
fun fmtSpan(ms: Long): String {
    // Floors to whole minutes before splitting. For example, one day, three hours and 20 seconds
    // is 1620 min, which gives days 1 and rest 180, so the result is "1 day 3 h".
    val min = (ms / 60_000L).toInt()
    val days = min / 1440
    val rest = min % 1440
    if (days == 0) return fmtDuration(rest)
    val d = if (days == 1) "1 day" else "$days days"
    return if (rest == 0) d else "$d ${fmtDuration(rest)}"
}

fun fmtClock(ctx: Context, ms: Long): String = DateFormat.getTimeFormat(ctx).format(Date(ms))

/**
 * The Calendar keeps today's date and the current seconds, and only the hour and minute are set.
 * For example, 1350 is formatted as 22:30, or 10:30 PM with a 12-hour setting.
 */
fun fmtMinuteOfDay(ctx: Context, minute: Int): String = fmtClock(ctx, Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, minute / 60); set(Calendar.MINUTE, minute % 60)
}.timeInMillis)

fun fmtDay(ctx: Context, ms: Long): String = DateFormat.format(pattern("EEEMMMdyyyy"), ms).toString()

fun fmtWeekday(ms: Long): String = DateFormat.format(pattern("EEE"), ms).toString()

fun fmtDateTime(ctx: Context, ms: Long): String = "${DateFormat.format(pattern("EEEMMMd"), ms)} ${fmtClock(ctx, ms)}"

fun fmtUntil(ctx: Context, ms: Long): String = QuietEngine.untilText(ctx, ms)

/** "today 22:00", "tomorrow 22:00", or the date and time. */
fun fmtWhen(ctx: Context, ms: Long): String {
    val at = Calendar.getInstance().apply { timeInMillis = ms }
    val day = Calendar.getInstance()
    // Comparing year and day of year makes the tomorrow test work across a year end, because add
    // rolls 31 December over to 1 January of the next year.
    fun same() = at.get(Calendar.YEAR) == day.get(Calendar.YEAR) && at.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
    if (same()) return "today ${fmtClock(ctx, ms)}"
    day.add(Calendar.DAY_OF_YEAR, 1)
    if (same()) return "tomorrow ${fmtClock(ctx, ms)}"
    return fmtDateTime(ctx, ms)
}

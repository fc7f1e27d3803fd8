/*
 * Lists the scheduled quiet rules and lets the user switch, pause, retime, re-date, set repeats on
 * and delete each one. ScheduledScreen reads schedules, sessions and groups from AppData, orders
 * the schedules, and draws one ScheduleCard for each. Every edit goes through
 * QuietEngine.updateSchedule, which copies the Schedule with new fields, or through
 * QuietEngine.deleteSchedule. Dialogs are driven by remembered nullable Schedule holders: setting
 * one shows its dialog and setting it back to null closes it. Re-dating a range takes two steps:
 * the start dialog stores its pick in pendingStart, then opens the end dialog, which checks the
 * pair and saves both ends together.
 */
package com.dralevia.quantumquiet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevia.quantumquiet.data.AppData
import com.dralevia.quantumquiet.data.Schedule
import com.dralevia.quantumquiet.data.Session
import com.dralevia.quantumquiet.data.levelLabel
import com.dralevia.quantumquiet.data.repeatLabel
import com.dralevia.quantumquiet.quiet.QuietEngine
import java.util.Calendar

@Composable
fun ScheduledScreen(data: AppData, onGoQuiet: () -> Unit) {
    val ctx = LocalContext.current
    // Each holder acts as both the open flag of its dialog and the schedule that dialog edits;
    // null means the dialog is closed.
    var confirmDelete by remember { mutableStateOf<Schedule?>(null) }
    var retime by remember { mutableStateOf<Schedule?>(null) }
    var redateStart by remember { mutableStateOf<Schedule?>(null) }
    var redateEnd by remember { mutableStateOf<Schedule?>(null) }
    // Carries the chosen start from the start-date dialog to the end-date dialog, so it only
    // matters while redateEnd is set; 0 is just the idle value.
    var pendingStart by remember { mutableLongStateOf(0L) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Scheduled quiet", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        }

        // The empty-state card appears only when there are no schedules, and it gives its own
        // button to the Quiet page.
        if (data.schedules.isEmpty()) {
            item {
                QuietCard {
                    Text("🗓️", fontSize = 40.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth())
                    Text("Nothing scheduled yet", fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        style = MaterialTheme.typography.titleMedium)
                    Text(
                        "On the Quiet page, choose what to quiet and for how long. " +
                            "Then, under \"Schedule it for later\", pick a start time and tap Add to Scheduled.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    GradientButton("Go to Quiet", onGoQuiet)
                }
            }
        }

        // Date ranges first by start time, then daily times by minute of day.
        val ordered = data.schedules.sortedWith(
            compareBy({ !it.isRange() }, { if (it.isRange()) it.rangeStart else it.startMinute.toLong() }),
        )
        // Keying items by schedule id keeps remembered per-card state, such as an open repeat
        // menu, with its schedule when the sort order changes.
        items(ordered.size, key = { ordered[it].id }) { i ->
            val sc = ordered[i]
            // Only the first session whose scheduleId matches is passed to the card.
            val running = data.sessions.firstOrNull { it.scheduleId == sc.id }
            // groupGone is true only for a "group" schedule whose sourceId matches none of the
            // current groups.
            ScheduleCard(
                sc = sc,
                running = running,
                groupGone = sc.kind == "group" && data.groups.none { it.id == sc.sourceId },
                onEnabled = { on -> QuietEngine.updateSchedule(ctx, sc.id) { it.copy(enabled = on) } },
                onPause = { on -> QuietEngine.updateSchedule(ctx, sc.id) { it.copy(paused = on) } },
                onDaily = { on -> QuietEngine.updateSchedule(ctx, sc.id) { it.copy(repeatDaily = on) } },
                onRepeat = { r -> QuietEngine.updateSchedule(ctx, sc.id) { it.copy(rangeRepeat = r) } },
                onRetime = {
                    if (sc.isRange()) {
                        // Ranges are re-dated through the two date dialogs, seeded with the
                        // current start; daily schedules only get a clock-time picker.
                        pendingStart = sc.rangeStart
                        redateStart = sc
                    } else {
                        retime = sc
                    }
                },
                onDelete = { confirmDelete = sc },
            )
        }

        // The outlined button is shown only with a non-empty list, because the empty card already
        // has its own Go to Quiet button.
        if (data.schedules.isNotEmpty()) {
            item {
                OutlinedButton(onClick = onGoQuiet, modifier = Modifier.fillMaxWidth()) {
                    Text("Go to Quiet")
                }
            }
        }
    }

    // Only startMinute changes here; the duration and repeat settings are kept.
    retime?.let { sc ->
        ClockTimeDialog(
            title = "Start quiet at…",
            startMinute = sc.startMinute,
            onConfirm = { m ->
                QuietEngine.updateSchedule(ctx, sc.id) { it.copy(startMinute = m) }
                retime = null
            },
            onDismiss = { retime = null },
        )
    }

    // The dialog opens at the later of the stored start and the present, so a start that is
    // already past opens at the current time.
    redateStart?.let { sc ->
        val floor = maxOf(sc.rangeStart, System.currentTimeMillis())
        DateTimeDialog(
            title = "Start quiet on…",
            initial = floor,
            onConfirm = { at ->
                // A one-off may not start in the past; a repeating rule may.
                pendingStart = if (sc.repeats) at else maxOf(at, System.currentTimeMillis())
                redateStart = null
                redateEnd = sc
            },
            onDismiss = { redateStart = null },
        )
    }
    // The end dialog opens at the later of the stored end and one hour after the new start; for
    // example, a start of 10:00 with a stored end of 09:00 opens at 11:00.
    redateEnd?.let { sc ->
        val eFloor = maxOf(sc.rangeEnd, pendingStart + 3600_000L)
        DateTimeDialog(
            title = "End quiet on…",
            initial = eFloor,
            onConfirm = { at ->
                val problem = Schedule.repeatProblem(sc.rangeRepeat, pendingStart, at)
                when {
                    // The checks run in order, and only the first one that fails shows a toast,
                    // with nothing saved; redateEnd is cleared afterwards in every case, so the
                    // dialog closes whether or not the dates were accepted.
                    at <= pendingStart -> toast(ctx, "The end must be after the start")
                    problem != null -> toast(ctx, problem)
                    // A one-off range must end more than 60,000 ms (one minute) from now.
                    !sc.repeats && at <= System.currentTimeMillis() + 60_000L ->
                        toast(ctx, "The end has already passed")
                    else -> {
                        // startMinute is taken from pendingStart in the device's default time
                        // zone; for example, 14:30 gives 14*60+30 = 870.
                        val cal = Calendar.getInstance().apply { timeInMillis = pendingStart }
                        val m = cal.get(Calendar.HOUR_OF_DAY) * 60 +
                            cal.get(Calendar.MINUTE)
                        // Setting enabled to true makes a range that was switched off, or a
                        // one-off that has finished, active again once it has new dates.
                        QuietEngine.updateSchedule(ctx, sc.id) {
                            it.copy(startMinute = m, enabled = true, rangeStart = pendingStart, rangeEnd = at)
                        }
                        toast(ctx, "New dates: ${fmtDateTime(ctx, pendingStart)} to ${fmtDateTime(ctx, at)}")
                    }
                }
                redateEnd = null
            },
            onDismiss = { redateEnd = null },
        )
    }

    // running only changes the warning text: if quiet is running now, the dialog says it will end
    // on delete.
    confirmDelete?.let { sc ->
        val running = data.sessions.any { it.scheduleId == sc.id }
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    QuietEngine.deleteSchedule(ctx, sc.id)
                    confirmDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            title = { Text("Delete schedule?") },
            text = {
                Text(
                    (if (sc.isRange())
                        "${sc.emoji} ${sc.label}, ${fmtDateTime(ctx, sc.rangeStart)} to " +
                            "${fmtDateTime(ctx, sc.rangeEnd)}, will be removed."
                    else
                        "${sc.emoji} ${sc.label} at ${fmtMinuteOfDay(ctx, sc.startMinute)} will no longer " +
                            "start by itself.") +
                        if (running) "\n\nIts quiet is running now and will end, so sound comes back." else "",
                )
            },
        )
    }
}

/**
 * Draws one schedule as a card with an emoji badge, a title, a details line, a status line, an
 * on/off switch and a row of action chips. It does not edit the schedule itself; each change is
 * handed back through the callbacks, and ScheduledScreen passes those on to QuietEngine or uses
 * them to open its dialogs.
 */
@Composable
private fun ScheduleCard(
    sc: Schedule,
    running: Session?,
    groupGone: Boolean,
    onEnabled: (Boolean) -> Unit,
    onPause: (Boolean) -> Unit,
    onDaily: (Boolean) -> Unit,
    onRepeat: (String) -> Unit,
    onRetime: () -> Unit,
    onDelete: () -> Unit,
) {
    val ctx = LocalContext.current
    val accent = groupColor(sc.color)
    // The quiet level is added as a suffix only for schedules of kind "all".
    val what = if (sc.kind == "all") " · ${levelLabel(sc.level)}" else ""
    val now = System.currentTimeMillis()
    // The first matching case wins, so the order matters: a deleted group outranks a running
    // session, and a running session outranks any state of the schedule itself.
    val line = when {
        groupGone -> "Its group was deleted. Delete this schedule."
        running != null -> "Quiet now, until ${fmtUntil(ctx, running.endAt)}"
        // A non-repeating range whose end is now or earlier counts as finished.
        sc.isRange() && !sc.repeats && sc.rangeEnd <= now -> "Finished ${fmtDateTime(ctx, sc.rangeEnd)}"
        // A repeating rule that is switched on and paused skips its current occurrence and comes
        // back after rangeEnd.
        sc.repeats && sc.enabled && sc.paused ->
            "Paused: skips this one, back on ${fmtWhen(ctx, sc.rangeEnd)}, then repeats"
        sc.isRange() && !sc.enabled -> "Off. Switch on to quiet again until ${fmtDateTime(ctx, sc.rangeEnd)}"
        sc.isRange() && sc.paused -> "Paused: sound is on until you resume"
        // The start has passed but no session is running yet, so the card shows a waiting state.
        sc.isRange() && sc.rangeStart <= now -> "Starting…"
        sc.isRange() -> "Starts ${fmtWhen(ctx, sc.rangeStart)}"
        // From here on only daily-time schedules remain, because every range case has been handled
        // above.
        !sc.enabled ->
            if (sc.repeatDaily) "Off"
            else "Off. Switch on to run it at the next ${fmtMinuteOfDay(ctx, sc.startMinute)}"
        sc.paused && sc.repeatDaily -> "Paused: skips ${fmtWhen(ctx, sc.nextAt)}, then carries on"
        sc.paused -> "Paused until you resume it"
        else -> "Next: ${fmtWhen(ctx, sc.nextAt)}"
    }
    QuietCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A switched-off schedule fades its badge to 0.5 and its text to 0.6.
            Box(modifier = Modifier.alpha(if (sc.enabled) 1f else 0.5f)) {
                EmojiBadge(sc.emoji, accent)
            }
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp).alpha(if (sc.enabled) 1f else 0.6f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    if (sc.isRange()) "📅 ${sc.label}" else "${fmtMinuteOfDay(ctx, sc.startMinute)} · ${sc.label}",
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    when {
                        // Weekly repeats show weekdays and clock times rather than full dates,
                        // because the same span comes back every week.
                        sc.repeats && sc.rangeRepeat == "weekly" ->
                            "${fmtWeekday(sc.rangeStart)} ${fmtClock(ctx, sc.rangeStart)} " +
                                "→ ${fmtWeekday(sc.rangeEnd)} ${fmtClock(ctx, sc.rangeEnd)}\n" +
                                "${fmtSpan(sc.rangeEnd - sc.rangeStart)} · Every week$what"
                        sc.isRange() ->
                            "${fmtDateTime(ctx, sc.rangeStart)} → ${fmtDateTime(ctx, sc.rangeEnd)}\n" +
                                "${fmtSpan(sc.rangeEnd - sc.rangeStart)} · ${if (sc.repeats) repeatLabel(sc.rangeRepeat) else "Date range"}$what"
                        else -> "For ${fmtDuration(sc.durationMin)} · ${if (sc.repeatDaily) "Every day" else "Once"}$what"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // && binds more tightly than ||, so a running session gives the accent colour even
                // when the schedule is paused or switched off.
                Text(
                    line,
                    color = if (sc.enabled && !sc.paused && !groupGone || running != null) accent
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(checked = sc.enabled, onCheckedChange = onEnabled)
        }

        ChipRow {
            // finished uses the same test as the "Finished" status line above, so the chips and
            // the status text stay in step.
            val finished = sc.isRange() && !sc.repeats && sc.rangeEnd <= now
            // Pause and Resume are offered only while the schedule is switched on and not
            // finished.
            if (sc.enabled && !finished) {
                AssistChip(
                    onClick = { onPause(!sc.paused) },
                    label = { Text(if (sc.paused) "▶ Resume" else "⏸ Pause") },
                )
            }
            if (sc.isRange()) {
                AssistChip(onClick = onRetime, label = { Text("🕒 Time") })
                // The menu's open state is remembered per card, and the id key keeps it with the
                // right schedule.
                var menu by remember { mutableStateOf(false) }
                Box {
                    FilterChip(
                        selected = sc.repeats,
                        onClick = { menu = true },
                        label = { Text("🔁 ${if (sc.repeats) repeatLabel(sc.rangeRepeat) else "Repeat…"}") },
                    )
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // The empty string stands for no repeat; choosing the value already set
                        // only closes the menu without calling onRepeat.
                        listOf(
                            "" to "Never",
                            "weekly" to "Weekly",
                            "monthly" to "Monthly",
                            "yearly" to "Yearly",
                        ).forEach { (v, label) ->
                            DropdownMenuItem(
                                text = { Text(if (sc.rangeRepeat == v) "✓ $label" else label) },
                                onClick = { menu = false; if (v != sc.rangeRepeat) onRepeat(v) },
                            )
                        }
                    }
                }
            } else {
                // For daily schedules, the Time chip opens the clock-time dialog through onRetime,
                // and the filter chip flips repeatDaily.
                AssistChip(onClick = onRetime, label = { Text("🕒 Time") })
                FilterChip(selected = sc.repeatDaily, onClick = { onDaily(!sc.repeatDaily) }, label = { Text("🔁 Daily") })
            }
            // Delete only asks ScheduledScreen to show its confirmation dialog; removal happens in
            // that dialog.
            AssistChip(onClick = onDelete, label = { Text("🗑 Delete") })
        }
    }
}

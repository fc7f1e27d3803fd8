/*
 * Builds the Quiet page. It shows running sessions with extend and end buttons, lets the user pick
 * a target and a length, and then either starts a session now or stores a schedule. The target,
 * level and picks feed session(), which asks QuietEngine for a Session. start() runs
 * Perms.missingFor and only saves the last level and length and starts the session when nothing is
 * missing. addSchedule() reuses session() only for what it holds and adds timing from the daily or
 * date-range controls. resumeTick keys the permission check, the warning state and the app and
 * contact lists, so returning from Setup re-reads them.
 */
package com.dralevia.quantumquiet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevia.quantumquiet.data.AppData
import com.dralevia.quantumquiet.data.ContactRef
import com.dralevia.quantumquiet.data.KIND_ALL
import com.dralevia.quantumquiet.data.KIND_APPS
import com.dralevia.quantumquiet.data.KIND_CONTACTS
import com.dralevia.quantumquiet.data.LEVEL_ALARMS
import com.dralevia.quantumquiet.data.LEVEL_NOALARM
import com.dralevia.quantumquiet.data.LEVEL_PRIORITY
import com.dralevia.quantumquiet.data.LEVEL_TOTAL
import com.dralevia.quantumquiet.data.REPEATS
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.data.Schedule
import com.dralevia.quantumquiet.data.Session
import com.dralevia.quantumquiet.data.levelHint
import com.dralevia.quantumquiet.data.levelLabel
import com.dralevia.quantumquiet.data.repeatLabel
import com.dralevia.quantumquiet.quiet.Perm
import com.dralevia.quantumquiet.quiet.Perms
import com.dralevia.quantumquiet.quiet.QuietEngine
import java.util.Calendar

/**
 * These are the preset lengths in minutes. The last used length is merged in below, so it always
 * has a chip.
 */
private val LENGTHS = listOf(15, 30, 60, 120, 240)

/** Time left as h:mm:ss or m:ss. */
private fun fmtLeft(ms: Long): String {
    // A negative remainder shows as 0:00. For example, 3,725,000 ms is 3725 s, which is at least
    // 3600, so it shows as 1:02:05.
    val s = (ms / 1000L).coerceAtLeast(0L)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** The Quiet page: what is quiet now, and what to quiet next, now or later. */
@Composable
fun HomeScreen(
    data: AppData,
    now: Long,
    resumeTick: Int,
    onOpenSetup: () -> Unit,
    onOpenGroups: () -> Unit,
    onOpenScheduled: () -> Unit,
) {
    val ctx = LocalContext.current
    // What to quiet: KIND_ALL, KIND_APPS, KIND_CONTACTS or a group's id.
    var target by rememberSaveable { mutableStateOf(KIND_ALL) }
    // The level and length start from the saved settings only on first composition. Later changes
    // to the settings do not reset them, but they do survive rotation.
    var level by rememberSaveable { mutableStateOf(data.settings.allLevel) }
    var minutes by rememberSaveable { mutableIntStateOf(data.settings.lastMinutes) }
    // Picks use remember rather than rememberSaveable, so they are cleared on a configuration
    // change while the target survives.
    var pickedApps by remember { mutableStateOf(setOf<String>()) }
    var pickedPeople by remember { mutableStateOf(mapOf<String, ContactRef>()) }
    // Because the state is keyed on resumeTick, each resume clears the warning card until Start is
    // pressed again.
    var missing by remember(resumeTick) { mutableStateOf(listOf<Perm>()) }   // re-asked after Setup
    val group = data.groups.firstOrNull { it.id == target }
    // If the picked group has been deleted, the target falls back to Everything. Writing state
    // during composition causes another pass that uses the new target.
    if (target !in listOf(KIND_ALL, KIND_APPS, KIND_CONTACTS) && group == null) target = KIND_ALL

    // Schedule it for later.
    var ranged by rememberSaveable { mutableStateOf(false) }
    // The default daily start is 22:00, stored as minutes after midnight.
    var startMinute by rememberSaveable { mutableIntStateOf(22 * 60) }
    var daily by rememberSaveable { mutableStateOf(true) }
    // This is the top of the next hour, worked out once while the screen stays composed. For
    // example, 14:37 becomes 15:37 and then 15:00.
    val nextHour = remember { Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis }
    var rangeStart by rememberSaveable { mutableLongStateOf(nextHour) }
    // The default range lasts the last used length. For example, 60 minutes gives 15:00 to 16:00.
    var rangeEnd by rememberSaveable { mutableLongStateOf(nextHour + data.settings.lastMinutes * 60_000L) }
    // An empty string means no repeat, and it is offered as the first repeat chip.
    var rangeRepeat by rememberSaveable { mutableStateOf("") }
    // An empty string means no dialog is open.
    var dialog by remember { mutableStateOf("") }   // "clock", "start" or "end"

    val apps by rememberApps(resumeTick)
    val hasContacts = remember(resumeTick) { Perms.has(ctx, Perm.CONTACTS) }
    val contacts by rememberContacts(resumeTick)   // hasContacts changes only with resumeTick

    /** The session for what is picked, or null (with a message) when nothing is. */
    fun session(endAt: Long): Session? = when (target) {
        // Everything needs no picks and never shows a toast.
        KIND_ALL -> QuietEngine.sessionAll(level, endAt)
        // null.also shows the toast and still yields null, so the callers' ?: return stops without
        // starting or scheduling anything.
        KIND_APPS -> if (pickedApps.isEmpty()) null.also { toast(ctx, "Pick at least one app") }
            else QuietEngine.sessionApps(ctx, pickedApps.toList(), endAt)
        KIND_CONTACTS -> if (pickedPeople.isEmpty()) null.also { toast(ctx, "Pick at least one person") }
            else QuietEngine.sessionContacts(pickedPeople.values.toList(), endAt)
        else -> if (group == null || group.isEmpty) null.also { toast(ctx, "This group is empty. Add apps or people to it first.") }
            else QuietEngine.sessionGroup(group, endAt)
    }

    fun start() {
        // The end is fixed at the moment Start is pressed. For example, 30 minutes at 10:00:00
        // ends at 10:30:00.
        val s = session(System.currentTimeMillis() + minutes * 60_000L) ?: return
        // The missing list is kept in state so the card below can list what to turn on. Nothing
        // starts while any permission is missing.
        missing = Perms.missingFor(ctx, s)
        if (missing.isNotEmpty()) return
        // The level and length are remembered only for a session that actually starts.
        Repo.update { it.copy(settings = it.settings.copy(allLevel = level, lastMinutes = minutes)) }
        QuietEngine.start(ctx, s)
    }

    fun addSchedule() {
        if (ranged) {
            // The repeat check runs first, but its message is shown only once the end comes after
            // the start. return toast(...) leaves addSchedule after showing the message.
            val problem = Schedule.repeatProblem(rangeRepeat, rangeStart, rangeEnd)
            if (rangeEnd <= rangeStart) return toast(ctx, "The end must be after the start")
            if (problem != null) return toast(ctx, problem)
        }
        // Only what the session holds is copied; its end is set by the schedule.
        val s = session(0L) ?: return
        // In range mode, the schedule's start minute comes from the range start. For example,
        // 15:00 gives 900.
        val startsAt = Calendar.getInstance().apply { timeInMillis = rangeStart }
        // In range mode the duration is clamped to 1..1440, so a 90-second range gives 1 and a
        // two-day range gives 1440. In daily mode the chosen length is used, and the schedule
        // repeats only when Every day is on. The range fields are zero or empty unless the mode is
        // range.
        QuietEngine.addSchedule(ctx, Schedule(
            kind = s.kind, sourceId = s.sourceId, label = s.label, emoji = s.emoji, color = s.color,
            apps = s.apps, contacts = s.contacts, level = s.level,
            startMinute = if (ranged) startsAt.get(Calendar.HOUR_OF_DAY) * 60 + startsAt.get(Calendar.MINUTE) else startMinute,
            durationMin = if (ranged) ((rangeEnd - rangeStart) / 60_000L).toInt().coerceIn(1, 24 * 60) else minutes,
            repeatDaily = !ranged && daily,
            rangeStart = if (ranged) rangeStart else 0L, rangeEnd = if (ranged) rangeEnd else 0L,
            rangeRepeat = if (ranged) rangeRepeat else "",
        ))
        toast(ctx, "Added to Scheduled")
        onOpenScheduled()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GradientTitle("Quiet")

        if (data.sessions.isNotEmpty()) SectionLabel("Quiet now")
        data.sessions.forEach { s ->
            QuietCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EmojiBadge(s.emoji, groupColor(s.color))
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(s.label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // The countdown uses the now passed in by the caller, so it moves only
                        // when the caller recomposes with a new now. Once endAt has passed it
                        // shows 0:00.
                        Text("Until ${QuietEngine.untilText(ctx, s.endAt)} · ${fmtLeft(s.endAt - now)} left", style = MaterialTheme.typography.bodyMedium)
                        Text(QuietEngine.detail(s), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both buttons act by session id, so each one stays tied to its own session as
                    // the list changes.
                    OutlinedButton(onClick = { QuietEngine.extend(ctx, s.id, 15) }, modifier = Modifier.weight(1f)) { Text("+15 min") }
                    Button(onClick = { QuietEngine.end(ctx, s.id) }, modifier = Modifier.weight(1f)) { Text("End now") }
                }
            }
        }

        SectionLabel("What to quiet")
        ChipRow {
            FilterChip(target == KIND_ALL, { target = KIND_ALL }, { Text("🌙 Everything") })
            FilterChip(target == KIND_APPS, { target = KIND_APPS }, { Text("📱 Apps") })
            FilterChip(target == KIND_CONTACTS, { target = KIND_CONTACTS }, { Text("👤 Contacts") })
            // Each group chip sets the target to that group's id, which the branches below tell
            // apart from the three KIND constants.
            data.groups.forEach { g -> FilterChip(target == g.id, { target = g.id }, { Text("${g.emoji} ${g.name.ifBlank { "Group" }}") }) }
            AssistChip(onClick = onOpenGroups, label = { Text("✏️ Groups") })
        }
        when (target) {
            KIND_ALL -> QuietCard {
                // The levels are offered in this fixed order, and level holds the chosen constant.
                listOf(LEVEL_ALARMS, LEVEL_TOTAL, LEVEL_NOALARM, LEVEL_PRIORITY).forEach { l ->
                    Row(Modifier.fillMaxWidth().selectable(l == level, onClick = { level = l }).padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The row and the radio button both set level, so tapping either one
                        // selects the level.
                        RadioButton(selected = l == level, onClick = { level = l })
                        Column(Modifier.padding(start = 8.dp)) {
                            Text(levelLabel(l), fontWeight = FontWeight.Medium)
                            Text(levelHint(l), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            KIND_APPS -> AppPicker(apps, pickedApps) { p -> pickedApps = if (p in pickedApps) pickedApps - p else pickedApps + p }
            // Without contacts access, a prompt to open Setup takes the place of the picker.
            KIND_CONTACTS -> if (!hasContacts) QuietCard {
                Text("To pick people, turn on ${Perm.CONTACTS.title} in Setup.")
                TextButton(onClick = onOpenSetup) { Text("Open Setup") }
            } else ContactPicker(contacts, pickedPeople.keys) { c ->
                val k = contactKey(c)
                pickedPeople = if (k in pickedPeople) pickedPeople - k else pickedPeople + (k to c)
            }
            else -> if (group != null) QuietCard {
                Text("${group.emoji} ${group.name}", fontWeight = FontWeight.Bold)
                Text(if (group.isEmpty) "This group is empty. Add apps or people to it in Groups." else groupSummary(group),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }

        SectionLabel("For how long")
        // The last length is added, then duplicates are removed and the list is sorted. For
        // example, 45 lands between 30 and 60, while a preset value adds nothing.
        ChipRow {
            (LENGTHS + data.settings.lastMinutes).distinct().sorted().forEach { m ->
                FilterChip(m == minutes, { minutes = m }, { Text(fmtDuration(m)) })
            }
        }

        // This card shows only after a Start has failed since the last resume.
        if (missing.isNotEmpty()) QuietCard {
            Text("To start, turn on ${missing.joinToString(", ") { it.title }} in Setup.", fontWeight = FontWeight.Medium)
            TextButton(onClick = onOpenSetup) { Text("Open Setup") }
        }
        GradientButton("Start quiet") { start() }

        SectionLabel("Schedule it for later")
        QuietCard {
            ChipRow {
                // ranged switches between a daily clock time and an explicit date range. Each mode
                // keeps its own values while hidden.
                FilterChip(!ranged, { ranged = false }, { Text("⏰ Daily time") })
                FilterChip(ranged, { ranged = true }, { Text("📅 Date range") })
            }
            if (!ranged) ChipRow {
                AssistChip(onClick = { dialog = "clock" }, label = { Text("🕒 ${fmtMinuteOfDay(ctx, startMinute)}") })
                FilterChip(daily, { daily = true }, { Text("🔁 Every day") })
                FilterChip(!daily, { daily = false }, { Text("Once") })
            } else {
                ChipRow {
                    AssistChip(onClick = { dialog = "start" }, label = { Text("Start ${fmtDateTime(ctx, rangeStart)}") })
                    AssistChip(onClick = { dialog = "end" }, label = { Text("End ${fmtDateTime(ctx, rangeEnd)}") })
                }
                ChipRow {
                    (listOf("") + REPEATS).forEach { r -> FilterChip(r == rangeRepeat, { rangeRepeat = r }, { Text(repeatLabel(r)) }) }
                }
            }
            Text(if (ranged) "For the dates above" else "For ${fmtDuration(minutes)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { addSchedule() }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Add to Scheduled") }
        }
    }

    // Only one dialog is open at a time. Confirming writes the value and clears dialog, and
    // dismissing only clears it. When the start moves, the end moves by the same amount, so moving
    // 15:00–16:00 to 18:00 gives 18:00–19:00.
    when (dialog) {
        "clock" -> ClockTimeDialog("Start quiet at…", startMinute, { startMinute = it; dialog = "" }, { dialog = "" })
        "start" -> DateTimeDialog("Start quiet on…", rangeStart, { at ->
            // The end keeps its length when the start moves.
            rangeEnd = at + (rangeEnd - rangeStart); rangeStart = at; dialog = ""
        }, { dialog = "" })
        "end" -> DateTimeDialog("End quiet on…", rangeEnd, { rangeEnd = it; dialog = "" }, { dialog = "" })
    }
}

package com.dralevia.quantumquiet.quiet

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.service.quicksettings.TileService
import android.text.format.DateFormat
import com.dralevia.quantumquiet.MainActivity
import com.dralevia.quantumquiet.R
import com.dralevia.quantumquiet.data.AppData
import com.dralevia.quantumquiet.data.ContactRef
import com.dralevia.quantumquiet.data.HistoryItem
import com.dralevia.quantumquiet.data.QuietGroup
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.data.Schedule
import com.dralevia.quantumquiet.data.Session
import com.dralevia.quantumquiet.data.levelLabel
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * The engine. Every quiet behaviour goes through here: starting, extending and
 * ending sessions, applying Do Not Disturb, posting and clearing the ongoing
 * notification, recording history, and the scheduled wake-up alarm.
 */
object QuietEngine {

    // ---- notification channels --------------------------------------------
    const val CH_STATUS = "quiet_status"     // ongoing "you are quiet" note
    const val CH_SUMMARY = "quiet_summary"   // "here is what was held" note

    private const val VIOLET = 0xFF8B5CF6.toInt()

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not reset the user's settings for it, so
        // this is safe to call on every start.
        nm.createNotificationChannel(
            NotificationChannel(CH_STATUS, "Active quiet",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Countdown while a quiet session is running"
                setShowBadge(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_SUMMARY, "Quiet summary",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "What was held while you were quiet"
            }
        )
    }

    // ---- session construction ----------------------------------------------

    fun sessionAll(level: String, endAt: Long) = Session(
        kind = "all", label = "Everything", emoji = "🌙", color = 1,
        level = level, startAt = System.currentTimeMillis(), endAt = endAt
    )

    fun sessionGroup(g: QuietGroup, endAt: Long) = Session(
        kind = "group", sourceId = g.id,
        label = g.name.ifBlank { "Group" }, emoji = g.emoji, color = g.color,
        apps = g.apps, contacts = g.contacts,
        silenceCalls = g.silenceCalls, silenceTexts = g.silenceTexts,
        startAt = System.currentTimeMillis(), endAt = endAt
    )

    fun sessionApps(ctx: Context, apps: List<String>, endAt: Long) = Session(
        kind = "apps",
        label = if (apps.size == 1) DeviceLookup.appLabel(ctx, apps[0]) else "${apps.size} apps",
        emoji = "📱", color = 2, apps = apps,
        startAt = System.currentTimeMillis(), endAt = endAt
    )

    fun sessionContacts(contacts: List<ContactRef>, endAt: Long) = Session(
        kind = "contacts",
        label = if (contacts.size == 1) contacts[0].name else "${contacts.size} contacts",
        emoji = "👤", color = 0, contacts = contacts,
        startAt = System.currentTimeMillis(), endAt = endAt
    )

    // ---- start ----------------------------------------------------------------

    fun start(ctx: Context, s: Session) {
        val app = ctx.applicationContext
        // Each public entry initialises Repo itself, since any of them may be the first call in
        // the process.
        Repo.init(app); ensureChannels(app)
        Repo.update {
            // Replace anything already running of the same kind.
            val replaced = it.sessions.filter { x ->
                (s.kind == "all" && x.kind == "all") ||
                    (s.kind == "group" && x.kind == "group" && x.sourceId == s.sourceId)
            }
            var settings = it.settings
            // prevFilter is saved only when no global session was running. If we saved it while
            // replacing one, it would record our own quiet filter instead of the user's original
            // one.
            if (s.kind == "all" && replaced.isEmpty()) {
                settings = settings.copy(prevFilter = currentFilter(app))
            }
            // Replaced sessions have their own ids and so their own status notes, which would
            // otherwise stay posted.
            replaced.forEach { old -> cancelNote(app, old) }
            it.copy(sessions = (it.sessions - replaced.toSet()) + s, settings = settings)
        }
        if (s.kind == "all") applyDnd(app, s.level)
        refresh(app)
    }

    // ---- extend ---------------------------------------------------------------

    fun extend(ctx: Context, id: String, minutes: Int) {
        val app = ctx.applicationContext
        Repo.init(app)
        Repo.update {
            it.copy(sessions = it.sessions.map { s ->
                if (s.id == id) s.copy(
                    endAt = max(s.endAt, System.currentTimeMillis()) + minutes * 60_000L
                ) else s
            })
        }
        refresh(app)
    }

    // ---- end --------------------------------------------------------------------

    fun end(ctx: Context, id: String, natural: Boolean = false) {
        val app = ctx.applicationContext
        Repo.init(app)
        var ended: Session? = null
        val after = Repo.update {
            // An unknown id leaves the data unchanged and ended stays null, so calling end twice
            // does nothing the second time: no DND change and no second summary.
            val s = it.sessions.firstOrNull { x -> x.id == id } ?: return@update it
            ended = s
            val now = System.currentTimeMillis()
            // A session that runs to its scheduled end counts for its whole
            // length; one ended early counts only for what was actually spent.
            val real = minOf(now, s.endAt)
            val item = HistoryItem(s.label, s.emoji, s.kind, s.startAt, real, s.held, s.calls)
            it.copy(
                sessions = it.sessions - s,
                history = (listOf(item) + it.history).take(60),
                totalMs = it.totalMs + (real - s.startAt).coerceAtLeast(0L),
                totalSessions = it.totalSessions + 1,
                totalHeld = it.totalHeld + s.held,
                totalCalls = it.totalCalls + s.calls
            )
        }
        val s = ended ?: return
        if (s.kind == "all") {
            clearDnd(app, after.settings.prevFilter)
        } else if (!natural) {
            // Only a non-global session ended early is released here. A natural end skips this
            // call.
            QuietListenerService.release(s)
        }
        cancelNote(app, s)
        if (after.settings.endSummary) postSummary(app, s)
        refresh(app)
    }

    fun endAll(ctx: Context) {
        Repo.init(ctx.applicationContext)
        // This iterates a snapshot of the sessions. Each end() re-reads Repo, so sessions already
        // ended are no-ops.
        Repo.data.value.sessions.forEach { end(ctx, it.id) }
    }

    /** Housekeeping that runs whenever anything wakes us: end finished
     *  sessions, replenish repeating windows, and fire the schedules that are
     *  due. */
    fun sweep(ctx: Context) {
        val app = ctx.applicationContext
        Repo.init(app)
        val now = System.currentTimeMillis()
        // The 500 ms grace covers an alarm delivered a moment early. scheduleAlarm never sets one
        // less than 500 ms ahead.
        val due = Repo.data.value.sessions.filter { it.endAt <= now + 500 }
        due.forEach { end(app, it.id, natural = true) }

        // Repeating ranges whose current pass has ended (or is about to) are
        // re-armed for their next pass.
        rollRepeatingRanges(now)
        runDueSchedules(app)
        scheduleAlarm(app)
    }

    // ---- schedules ----------------------------------------------------------------

    fun addSchedule(ctx: Context, s: Schedule) {
        val app = ctx.applicationContext
        Repo.init(app)
        val fresh = s.withNewAnchor().rearmed()
        Repo.update { it.copy(schedules = it.schedules + fresh) }
        scheduleAlarm(app)
    }

    /**
     * Apply an edit to a schedule and bring the running world back into line.
     *
     * Disabling a schedule, or pausing or re-timing a range, ends the quiet it
     * started. Anything that changes when the next quiet begins re-arms the
     * schedule, so the alarm never waits for an old time.
     */
    fun updateSchedule(ctx: Context, id: String, change: (Schedule) -> Schedule) {
        val app = ctx.applicationContext
        Repo.init(app)
        var stopRunning = false
        Repo.update {
            it.copy(schedules = it.schedules.map { sc ->
                if (sc.id != id) return@map sc
                var n = change(sc)
                val now = System.currentTimeMillis()
                val rangeChanged = n.rangeStart != sc.rangeStart || n.rangeEnd != sc.rangeEnd
                val reEnabled = n.enabled && !sc.enabled
                val resumed = !n.paused && sc.paused
                val retimed = n.startMinute != sc.startMinute || rangeChanged
                // A fixed schedule whose nextAt is 0 or already past is re-armed. Without this,
                // the next sweep would fire a stale nextAt at once.
                val staleFixed = !n.isRange() && n.nextAt <= now
                // This is set inside the update, but sessions are ended only after the update, so
                // end() sees the edited schedule. If the id is not found it stays false.
                stopRunning =
                    (sc.enabled && !n.enabled) ||
                    (n.isRange() && ((n.paused && !sc.paused) || rangeChanged))
                val rearm = reEnabled || resumed || retimed || staleFixed
                // A re-timed window, or one with a new repeat, gets a new anchor
                // and is re-armed from it.
                val anchored = if (rangeChanged || n.rangeRepeat != sc.rangeRepeat) {
                    n.withNewAnchor()
                } else n
                if (rearm || anchored !== n) n = anchored.rearmed(now)
                n
            })
        }
        if (stopRunning) endSessionsOf(app, id)
        scheduleAlarm(app)
    }

    fun deleteSchedule(ctx: Context, id: String) {
        val app = ctx.applicationContext
        Repo.init(app)
        Repo.update { it.copy(schedules = it.schedules.filter { x -> x.id != id }) }
        // The schedule is removed before its sessions end, so nothing re-fires it in between.
        endSessionsOf(app, id)
        scheduleAlarm(app)
    }

    /** Stop whatever this schedule started. */
    private fun endSessionsOf(app: Context, scheduleId: String) {
        Repo.data.value.sessions.filter { it.scheduleId == scheduleId }
            .forEach { end(app, it.id) }
    }

    private fun rollRepeatingRanges(now: Long) {
        val due = Repo.data.value.schedules.any { sc ->
            sc.enabled && sc.repeats && sc.rangeEnd <= now + 30_000L
        }
        if (!due) return
        Repo.update { d ->
            d.copy(schedules = d.schedules.map { sc ->
                if (sc.enabled && sc.repeats && sc.rangeEnd <= now + 30_000L)
                    sc.rearmed(now) else sc
            })
        }
    }

    /** Whether a sweep has anything to do: a session has ended, or a schedule
     *  is due. */
    fun needsSweep(d: AppData, now: Long): Boolean =
        d.sessions.any { it.endAt <= now } ||
            d.schedules.any { sc ->
                (isArmed(sc) && sc.nextAt in 1..now) ||
                    // A repeating range whose pass has ended needs re-arming.
                    (sc.enabled && sc.repeats && sc.rangeEnd <= now)
            }

    /** A schedule is armed when it's on and either un-paused or repeating
     *  daily; pausing a one-time alarm holds it back. */
    fun isArmed(s: Schedule): Boolean =
        s.enabled && (!s.paused || s.repeatDaily)

    private fun runDueSchedules(app: Context) {
        val now = System.currentTimeMillis()
        val due = Repo.data.value.schedules.filter {
            isArmed(it) && it.nextAt in 1..(now + 500)
        }
        due.forEach { sc ->
            // Ranges end at their range end; other schedules run for their
            // duration from the trigger time.
            val endAt = if (sc.isRange()) sc.rangeEnd
                        else sc.nextAt + sc.durationMin * 60_000L
            Repo.update { d ->
                d.copy(schedules = d.schedules.map { x ->
                    if (x.id != sc.id) return@map x
                    // The trigger is consumed before anything is started, so a start that is
                    // skipped or fails below never fires again on the next sweep. A paused daily
                    // schedule fires while paused, starts nothing and comes back un-paused, so a
                    // pause skips exactly one day.
                    when {
                        // It fired: release the window pin.
                        x.isRange() -> x.copy(nextAt = 0L)
                        // A daily schedule moves on to its next occurrence.
                        x.repeatDaily -> x.copy(
                            paused = false,
                            nextAt = Schedule.nextOccurrence(x.startMinute, now))
                        // A one-time alarm is consumed.
                        else -> x.copy(enabled = false, paused = false)
                    }
                })
            }
            // A paused trigger still consumes itself (above) — it just never
            // starts anything.
            if (sc.paused) return@forEach
            // Never start a pass with half a minute or less left.
            if (endAt - now <= 30_000L) return@forEach
            // Don't start a second session for a schedule that already has one.
            if (Repo.data.value.sessions.any { it.scheduleId == sc.id }) return@forEach
            val session = sessionFor(app, sc, endAt) ?: run {
                notifyScheduleProblem(app, sc, "Its group was deleted or is empty.")
                return@forEach
            }
            // Re-check permissions instead of relying on an earlier toggle.
            val missing = Perms.missingFor(app, session)
            if (missing.isNotEmpty()) {
                notifyScheduleProblem(app, sc,
                    "Turn on ${missing.joinToString(", ") { it.title }} in Setup.")
            } else start(app, session.copy(scheduleId = sc.id))
        }
    }

    /** The session a schedule would start right now, or null when it no
     *  longer has anything valid to hold. */
    private fun sessionFor(ctx: Context, sc: Schedule, endAt: Long): Session? =
        when (sc.kind) {
            "all" -> sessionAll(sc.level, endAt)
            "apps" -> sc.apps.takeIf { it.isNotEmpty() }?.let { sessionApps(ctx, it, endAt) }
            "group" -> Repo.data.value.groups.firstOrNull { it.id == sc.sourceId }
                ?.takeIf { !it.isEmpty }?.let { sessionGroup(it, endAt) }
            else -> sc.contacts.takeIf { it.isNotEmpty() }?.let { sessionContacts(it, endAt) }
        }

    private fun notifyScheduleProblem(ctx: Context, sc: Schedule, why: String) {
        try {
            ensureChannels(ctx)
            val notification = Notification.Builder(ctx, CH_SUMMARY)
                .setSmallIcon(R.drawable.ic_stat_quiet)
                .setColor(VIOLET)
                .setContentTitle("${sc.emoji} Scheduled quiet for ${sc.label} did not start")
                .setContentText(why)
                .setStyle(Notification.BigTextStyle().bigText(why))
                .setAutoCancel(true)
                .setContentIntent(openApp(ctx))
                .build()
            ctx.getSystemService(NotificationManager::class.java)
                .notify(sc.id.hashCode() + 7, notification)
        } catch (_: Exception) { }
    }

    // ---- boot: re-arm everything ----------------------------------------------------

    fun restore(ctx: Context) {
        val app = ctx.applicationContext
        Repo.init(app); ensureChannels(app)
        // The sweep runs first, so sessions that ended and schedules that came due are handled
        // before nextAt is recomputed.
        sweep(app)
        // Re-anchor every plain schedule to the clock. A range is re-armed
        // when it is still pinned to a pass or its pass is over.
        val now = System.currentTimeMillis()
        Repo.update {
            it.copy(schedules = it.schedules.map { sc ->
                if (!sc.enabled) sc
                else if (sc.isRange())
                    // Fixed schedules get a fresh next occurrence from the clock. A range is
                    // re-armed only when it is pinned (nextAt is not 0) or its pass has ended.
                    if (sc.nextAt != 0L || sc.rangeEnd <= now) sc.rearmed(now) else sc
                else sc.copy(nextAt = Schedule.nextOccurrence(sc.startMinute, now))
            })
        }
        // Re-apply DND for a still-running global session.
        val all = Repo.data.value.sessions.firstOrNull { it.kind == "all" }
        // DND is re-applied so the filter matches the global session that is still running.
        if (all != null) applyDnd(app, all.level)
        refresh(app)
    }

    // ---- status notification + tiles ---------------------------------------------------

    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        scheduleAlarm(app)
        // Every running session is re-posted. setOnlyAlertOnce keeps the updates silent.
        Repo.data.value.sessions.forEach { postStatus(app, it) }
        try {
            TileService.requestListeningState(app,
                ComponentName(app, QuietTileService::class.java))
        } catch (_: Exception) { }
    }

    // ---- Do Not Disturb ------------------------------------------------------------------

    private fun currentFilter(ctx: Context): Int = try {
        ctx.getSystemService(NotificationManager::class.java).currentInterruptionFilter
    } catch (_: Exception) { NotificationManager.INTERRUPTION_FILTER_ALL }

    private fun filterFor(level: String): Int = when (level) {
        "priority" -> NotificationManager.INTERRUPTION_FILTER_PRIORITY
        "total" -> NotificationManager.INTERRUPTION_FILTER_NONE
        "noalarm" -> NotificationManager.INTERRUPTION_FILTER_PRIORITY // shaped by media-only rules
        else -> NotificationManager.INTERRUPTION_FILTER_ALARMS
    }

    private fun packPolicy(p: NotificationManager.Policy): String = listOf(
        p.priorityCategories, p.priorityCallSenders, p.priorityMessageSenders,
        p.suppressedVisualEffects,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) p.priorityConversationSenders else -1
    ).joinToString(",")

    private fun unpackPolicy(s: String): NotificationManager.Policy? {
        // Fields that are not numbers are dropped. Fewer than four usable values means the saved
        // string is unusable and nothing is restored.
        val n = s.split(",").mapNotNull { x -> x.trim().toIntOrNull() }
        if (n.size < 4) return null
        // The fifth field is -1 when it was packed below API 30. It is used only on API 30 or
        // later and only when non-negative. For example, "a,b,c,d,-1" uses the four-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && n.size >= 5 && n[4] >= 0)
            NotificationManager.Policy(n[0], n[1], n[2], n[3], n[4])
        else NotificationManager.Policy(n[0], n[1], n[2], n[3])
    }

    /** Put back the priority rules that were in force before we lent out a
     *  "music only" rule set. Idempotent — the saved rules are cleared on use. */
    private fun restoreRules(ctx: Context) {
        val saved = Repo.data.value.settings.prevPolicy
        if (saved.isEmpty()) return
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.isNotificationPolicyAccessGranted) {
                unpackPolicy(saved)?.let { nm.setNotificationPolicy(it) }
            }
        } catch (_: Exception) { }
        // The saved rules are cleared even when access is missing or applying them threw, so a
        // stale set is never applied later.
        Repo.update { it.copy(settings = it.settings.copy(prevPolicy = "")) }
    }

    /** "Music only": open priority mode but let nothing through except media.
     *  The rules in force before are saved, unless some are saved already. */
    private fun useMediaOnlyRules(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        try {
            val current = nm.notificationPolicy
            // The rules are saved only if none are saved yet, so a second "music only" session
            // cannot overwrite the user's rules with the media-only set.
            if (Repo.data.value.settings.prevPolicy.isEmpty()) {
                Repo.update { it.copy(settings = it.settings.copy(prevPolicy = packPolicy(current))) }
            }
            nm.setNotificationPolicy(NotificationManager.Policy(
                NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA, 0, 0, current.suppressedVisualEffects))
        } catch (_: Exception) { /* lacking access for this override level; skip quietly */ }
    }

    private fun applyDnd(ctx: Context, level: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Without policy access nothing is changed, but start() has already recorded the session.
        if (!nm.isNotificationPolicyAccessGranted) return
        // Undo any previous "music only" shaping first so it can't leak across
        // sessions, then shape if this one wants it.
        restoreRules(ctx)
        if (level == "noalarm") useMediaOnlyRules(ctx)
        try { nm.setInterruptionFilter(filterFor(level)) } catch (_: Exception) {}
    }

    private fun clearDnd(ctx: Context, prev: Int) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (!nm.isNotificationPolicyAccessGranted) return
        try {
            // On API 35 and later, always go back to "all sound".
            val restore = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                NotificationManager.INTERRUPTION_FILTER_ALL
            } else {
                when (prev) {
                    NotificationManager.INTERRUPTION_FILTER_NONE,
                    NotificationManager.INTERRUPTION_FILTER_ALARMS,
                    NotificationManager.INTERRUPTION_FILTER_PRIORITY -> prev
                    else -> NotificationManager.INTERRUPTION_FILTER_ALL // 0 unknown, or just all
                }
            }
            nm.setInterruptionFilter(restore)
        } catch (_: Exception) { }
        restoreRules(ctx)   // in case a "music only" rule set was in force
    }

    // ---- alarms ----------------------------------------------------------------------------

    private fun alarmIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 1, Intent(ctx, EndReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** Earliest moment anything needs handling: a session to end, a schedule
     *  to fire, or a repeating range to replenish. */
    private fun nextWake(): Long? {
        val d = Repo.data.value
        val ends = d.sessions.map { it.endAt }
        val fires = d.schedules.filter { isArmed(it) && it.nextAt > 0L }.map { it.nextAt }
        // Every repeating range adds its range end as a wake time, so it is re-armed even when
        // its pass started nothing.
        val rolls = d.schedules.filter { it.enabled && it.repeats }
            .map { it.rangeEnd }
        return (ends + fires + rolls).minOrNull()
    }

    @Suppress("MissingPermission")
    private fun scheduleAlarm(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val pi = alarmIntent(ctx)
        try {
            // There is one alarm slot: the same request code and intent. Cancelling first means
            // only the earliest wake time is ever pending.
            am.cancel(pi)
            val next = nextWake() ?: return
            // Never less than 500 ms ahead, so a past or current time does not fire in a tight
            // loop.
            val at = max(next, System.currentTimeMillis() + 500)
            // Without exact-alarm permission on Android 12+, use an inexact alarm.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        } catch (_: Exception) {
            // Last resort: an inexact alarm.
            try {
                val next = nextWake() ?: return
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
            } catch (_: Exception) { }
        }
    }

    // ---- notifications -----------------------------------------------------------------------

    private fun noteId(s: Session) = s.id.hashCode()

    private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0, Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun actionIntent(ctx: Context, action: String, id: String): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, 0,
            Intent(ctx, ActionReceiver::class.java).setAction(action)
                .setData(Uri.parse("quantumquiet://session/$id/$action"))
                .putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    const val ACTION_END = "com.dralevia.quantumquiet.END"
    const val ACTION_EXTEND = "com.dralevia.quantumquiet.EXTEND"
    const val EXTRA_ID = "id"

    /** The end time, with the date in front when it isn't today. */
    fun untilText(ctx: Context, at: Long): String {
        val time = DateFormat.getTimeFormat(ctx).format(Date(at))
        val end = Calendar.getInstance().apply { timeInMillis = at }
        val today = Calendar.getInstance()
        // "Today" compares both year and day of year, so the same date in another year gets a date
        // prefix.
        return if (end.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            end.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) time
        else "${DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd"), at)} $time"
    }

    /**
     * Held and call counts are shown only for non-global sessions.
     */
    fun detail(s: Session): String = if (s.kind == "all")
        levelLabel(s.level)
    else buildList {
        add(if (s.held == 1) "1 notification held" else "${s.held} notifications held")
        if (s.calls > 0) add(if (s.calls == 1) "1 call silenced" else "${s.calls} calls silenced")
    }.joinToString(" · ")

    fun postStatus(ctx: Context, s: Session) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            val until = untilText(ctx, s.endAt)
            val noAction: Icon? = null   // actions show no icon

            val n = Notification.Builder(ctx, CH_STATUS)
                .setSmallIcon(R.drawable.ic_stat_quiet)
                .setColor(VIOLET)
                .setContentTitle("${s.emoji} ${s.label} is quiet until $until")
                .setContentText(detail(s))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setWhen(s.endAt)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(openApp(ctx))
                .addAction(Notification.Action.Builder(noAction, "+15 min",
                    actionIntent(ctx, ACTION_EXTEND, s.id)).build())
                .addAction(Notification.Action.Builder(noAction, "End now",
                    actionIntent(ctx, ACTION_END, s.id)).build())
                .build()
            nm.notify(noteId(s), n)
        } catch (_: Exception) { }
    }

    private fun cancelNote(ctx: Context, s: Session) {
        try { ctx.getSystemService(NotificationManager::class.java).cancel(noteId(s)) } catch (_: Exception) {}
    }

    private fun postSummary(ctx: Context, s: Session) {
        try {
            val now = System.currentTimeMillis()
            val real = minOf(now, s.endAt)
            // A session of under a minute still reads "1 min". 135 minutes reads "2 h 15 min".
            val mins = ((real - s.startAt) / 60_000L).coerceAtLeast(1)
            val len = if (mins >= 60) "${mins / 60} h ${mins % 60} min" else "$mins min"
            val tail = if (s.kind == "all") "Sound is back on." else detail(s)
            val text = if (s.kind == "all") "$len of quiet. $tail" else "$len of quiet · $tail"
            val n = Notification.Builder(ctx, CH_SUMMARY)
                .setSmallIcon(R.drawable.ic_stat_quiet)
                .setColor(VIOLET)
                .setContentTitle("${s.emoji} ${s.label}: quiet has ended")
                .setContentText(text)
                .setAutoCancel(true)
                .setTimeoutAfter(30 * 60_000L)
                .setContentIntent(openApp(ctx))
                .build()
            ctx.getSystemService(NotificationManager::class.java)
                .notify(noteId(s) + 1, n)
        } catch (_: Exception) { }
    }
}

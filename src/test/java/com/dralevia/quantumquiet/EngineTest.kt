/*
 * Drives the quiet engine the way the system would, through the broadcasts it schedules and
 * receives. Each test seeds stored data and permissions, starts a session or stores schedules,
 * then fires the one pending alarm, a notification action or boot. It then checks three things:
 * the interruption filter and notification policy the manager holds, what `Repo` stored, and which
 * notifications are posted. `fireAlarm` reads the alarm scheduled next, so each test arms its
 * state through `QuietEngine` before firing.
 */
package com.dralevia.quantumquiet

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_NONE
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
import android.app.NotificationManager.Policy
import android.content.Intent
import com.dralevia.quantumquiet.data.HistoryItem
import com.dralevia.quantumquiet.data.LEVEL_ALARMS
import com.dralevia.quantumquiet.data.LEVEL_NOALARM
import com.dralevia.quantumquiet.data.LEVEL_PRIORITY
import com.dralevia.quantumquiet.data.LEVEL_TOTAL
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.data.Schedule
import com.dralevia.quantumquiet.quiet.QuietEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The engine's jobs as Android starts them: the wake-up alarm, the countdown's actions, boot. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * These are getters, so each use reads the current application and its services rather than
     * one captured when the test class was built.
     */
    private val app get() = TestSupport.app
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun now() = System.currentTimeMillis()
    /**
     * One minute in milliseconds, used to build times relative to now.
     */
    private val min = 60_000L

    /** The engine's one alarm goes off: its PendingIntent is sent and the broadcast delivered. */
    private fun fireAlarm() {
        // Both `!!` fail the test at once if the engine armed no alarm or armed one without an
        // operation.
        alarms.nextScheduledAlarm!!.operation!!.send()
        TestSupport.idle()
    }

    /**
     * Matches on a substring of the title, so one call finds every posted notification whose title
     * holds the text, for any session label.
     */
    private fun posted(title: String) = shadowOf(nm).allNotifications
        .filter { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains(title) }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Puts schedules in place as stored, then lets the engine arm its alarm for them. */
    private fun stored(vararg s: Schedule) {
        // The schedules replace any stored ones; `refresh` is then needed because writing data
        // alone arms nothing.
        Repo.update { it.copy(schedules = s.toList()) }
        QuietEngine.refresh(app)
    }

    @Test
    fun job9_theAlarmEndsAFinishedQuietRestoresSoundAndRecordsIt() {
        TestSupport.freshData(); TestSupport.grantDnd()
        // The end is one second in the past, so the first alarm finds this session already
        // finished.
        val end = now() - 1_000
        // The start is moved 30 minutes before the end, giving a quiet of exactly 30 min
        // (1,800,000 ms) to be recorded.
        QuietEngine.start(app, QuietEngine.sessionAll(LEVEL_TOTAL, end).copy(startAt = end - 30 * min))
        assertEquals(INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)

        fireAlarm()

        val d = Repo.data.value
        assertTrue(d.sessions.isEmpty())
        // The history item spans the session's own start and end, not the moment the alarm fired.
        assertEquals(HistoryItem("Everything", "🌙", "all", end - 30 * min, end, 0, 0), d.history.single())
        assertEquals(30 * min, d.totalMs)
        assertEquals(1, d.totalSessions)
        assertEquals("30 min of quiet. Sound is back on.", posted("Everything: quiet has ended").single().text())
        // The running countdown notification must be gone once the session ends.
        assertTrue(posted("is quiet until").isEmpty())
        assertEquals(INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }

    @Test
    fun job8_countdownActionsAddFifteenMinutesAndEndNowOnce() {
        TestSupport.freshData()
        // No DND grant here: the countdown's actions are checked on stored data and notifications
        // only.
        val s = QuietEngine.sessionAll(LEVEL_ALARMS, now() + 30 * min)
        QuietEngine.start(app, s)
        // Maps each action's title to its PendingIntent, so the buttons are sent just as a tap
        // would send them.
        val actions = posted("is quiet until").single().actions.associate { it.title.toString() to it.actionIntent }

        actions.getValue("+15 min").send(); TestSupport.idle()
        // Adding time moves the stored end, for example from now + 30 min to now + 45 min.
        assertEquals(s.endAt + 15 * min, Repo.data.value.sessions.single().endAt)

        // A second tap on "End now" (e.g. a stale notification) finds nothing to end.
        repeat(2) { actions.getValue("End now").send(); TestSupport.idle() }
        val d = Repo.data.value
        assertTrue(d.sessions.isEmpty())
        assertEquals(1, d.history.size)
        assertEquals(1, d.totalSessions)
        // The history end is the moment of ending, before the planned end, so `totalMs` counts
        // only time spent.
        assertTrue(d.history.single().endAt <= now())   // ended early: only the time spent counts
        assertTrue(posted("is quiet until").isEmpty())
    }

    @Test
    fun job10_bootReArmsDailySchedulesAndTheRunningQuiet() {
        TestSupport.freshData(); TestSupport.grantDnd()
        val c = Calendar.getInstance()
        // A start minute two hours from now, wrapped past midnight; at 23:10 it is (1380 + 10 +
        // 120) % 1440 = 70, that is 01:10.
        val minute = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + 120) % 1440
        // `nextAt` is set three days out, so after boot it must be recomputed to the next real
        // occurrence.
        val stale = Schedule(label = "Night", repeatDaily = true, startMinute = minute, nextAt = now() + 3 * 1440 * min)
        val running = QuietEngine.sessionAll(LEVEL_PRIORITY, now() + 5 * 60 * min)
        Repo.update { it.copy(schedules = listOf(stale), sessions = listOf(running)) }

        // Aimed at the app's own package so only its receiver gets the boot broadcast.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        TestSupport.idle()

        val next = Schedule.nextOccurrence(minute, now())
        assertEquals(next, Repo.data.value.schedules.single().nextAt)
        // The alarm armed after boot is the schedule's next start, which comes before the running
        // session's end five hours away.
        assertEquals(next, alarms.nextScheduledAlarm!!.triggerAtTime)
        // The running session at priority level is applied again after boot.
        assertEquals(INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    }

    @Test
    fun job18_aDueScheduleStartsItsSessionOnTheAlarm() {
        TestSupport.freshData(); TestSupport.grantDnd()
        // Due a minute ago, so the first alarm starts it.
        val sc = Schedule(label = "Night", level = LEVEL_TOTAL, repeatDaily = true, durationMin = 60, nextAt = now() - min)
        stored(sc)

        fireAlarm()

        val s = Repo.data.value.sessions.single()
        assertEquals(sc.id, s.scheduleId)
        // The session ends 60 minutes after the scheduled start, not after the alarm fired, so
        // this one has 59 minutes left.
        assertEquals(sc.nextAt + 60 * min, s.endAt)
        assertEquals(INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
        // A daily schedule gets a new future `nextAt` once it has started its session.
        assertTrue(Repo.data.value.schedules.single().nextAt > now())   // a daily one moves on
    }

    @Test
    fun dueSchedulesWithoutDndAccessOrWhoseGroupIsGoneStartNothingAndSayWhy() {
        TestSupport.freshData(); TestSupport.grantDnd(false)
        val noDnd = Schedule(label = "Night", repeatDaily = true, nextAt = now() - min)
        // A group schedule whose `sourceId` names no stored group.
        val noGroup = Schedule(kind = "group", sourceId = "deleted", label = "Work", emoji = "💼", nextAt = now() - min)
        stored(noDnd, noGroup)

        fireAlarm()

        assertTrue(Repo.data.value.sessions.isEmpty())
        // Each refused schedule gets its own notification naming it, with the reason as its text.
        assertEquals("Turn on Do Not Disturb access in Setup.", posted("Night did not start").single().text())
        assertEquals("Its group was deleted or is empty.", posted("Work did not start").single().text())

        // A weekly range that starts nothing still wakes at its end, to arm next week's pass.
        val trip = Schedule(label = "Trip", rangeStart = now() - min, rangeEnd = now() + 60 * min, rangeRepeat = "weekly", nextAt = now() - min)
        stored(trip)
        fireAlarm()
        assertTrue(Repo.data.value.sessions.isEmpty())
        // With nothing started, the alarm is armed for the range's end.
        assertEquals(trip.rangeEnd, alarms.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test
    fun aPausedDailyScheduleSkipsOneDayAndComesBackArmed() {
        TestSupport.freshData(); TestSupport.grantDnd()
        // Paused and due a minute ago.
        stored(Schedule(label = "Night", repeatDaily = true, paused = true, nextAt = now() - min))

        fireAlarm()

        assertTrue(Repo.data.value.sessions.isEmpty())
        val sc = Repo.data.value.schedules.single()
        // Firing clears the pause and moves the schedule to a later start, with the alarm armed
        // for it.
        assertFalse(sc.paused)
        assertTrue(sc.nextAt > now())
        assertEquals(sc.nextAt, alarms.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test
    fun musicOnlyLendsMediaRulesAndTheUsersRulesComeBackWhenItEnds() {
        TestSupport.freshData(); TestSupport.grantDnd()
        // The user's own policy: calls and messages allowed, calls from contacts and messages from
        // starred senders.
        val mine = Policy(Policy.PRIORITY_CATEGORY_CALLS or Policy.PRIORITY_CATEGORY_MESSAGES,
            Policy.PRIORITY_SENDERS_CONTACTS, Policy.PRIORITY_SENDERS_STARRED, 0)
        nm.notificationPolicy = mine
        // The end time is already past, so the alarm below ends it.
        QuietEngine.start(app, QuietEngine.sessionAll(LEVEL_NOALARM, now() - 1_000))
        // While quiet runs, the policy's categories are replaced by media alone.
        assertEquals(Policy.PRIORITY_CATEGORY_MEDIA, nm.notificationPolicy.priorityCategories)
        assertEquals(INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)

        fireAlarm()

        // After the end the saved policy is put back exactly, and the filter returns to all.
        assertEquals(mine, nm.notificationPolicy)
        assertEquals(INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertEquals("", Repo.data.value.settings.prevPolicy)
    }
}

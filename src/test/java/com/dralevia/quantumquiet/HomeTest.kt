/*
 * Checks the Quiet (home) page by tapping through it. Each test builds a session from a choice of
 * everything, apps, contacts or a group, or it extends and ends a running session, or it adds
 * schedules. The tests check the stored sessions and schedules, the toasts, the interruption
 * filter and the posted notifications. DND or listener access is granted in each test only where
 * its path needs it, and one test starts without it to check the refusal.
 */
package com.dralevia.quantumquiet

import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.dralevia.quantumquiet.TestSupport.app
import com.dralevia.quantumquiet.TestSupport.at
import com.dralevia.quantumquiet.TestSupport.shows
import com.dralevia.quantumquiet.TestSupport.tap
import com.dralevia.quantumquiet.TestSupport.type
import com.dralevia.quantumquiet.TestSupport.waitFor
import com.dralevia.quantumquiet.data.ContactRef
import com.dralevia.quantumquiet.data.QuietGroup
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.data.Schedule
import com.dralevia.quantumquiet.quiet.QuietEngine
import com.dralevia.quantumquiet.ui.fmtDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

/** The Quiet page, from MainActivity, by tapping. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * An empty compose rule; `TestSupport.launch` starts the activity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * A getter, so it reads the sessions stored at each use.
     */
    private val sessions get() = Repo.data.value.sessions

    @Test
    fun everythingAtTotalSilenceForHalfAnHourNeedsDndAccessThenStarts() {
        TestSupport.freshData()
        TestSupport.launch()
        // No DND access yet, so this first tap must be refused and show the access hint.
        rule.tap("Total silence"); rule.tap("30 min"); rule.tap("Start quiet")
        rule.shows("Do Not Disturb access", substring = true)
        assertTrue(sessions.isEmpty())

        TestSupport.grantDnd()
        rule.tap("Start quiet")
        val s = sessions.single()
        assertEquals("all" to "total", s.kind to s.level)
        // The end is about 30 minutes (1,800,000 ms) from now, allowing 5 seconds for the time the
        // test takes.
        assertTrue(abs(s.endAt - System.currentTimeMillis() - 30 * 60_000L) < 5_000L)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
        assertTrue(shadowOf(nm).allNotifications.any { "quiet until" in it.extras.getString("android.title")!! })
        // The chosen level and length are stored in settings as well.
        assertEquals("total" to 30, Repo.data.value.settings.let { it.allLevel to it.lastMinutes })
    }

    @Test
    fun chosenAppsStartAndNothingPickedIsRefused() {
        TestSupport.freshData(); TestSupport.grantListener()
        TestSupport.installApp("com.example.alpha", "Alpha"); TestSupport.installApp("com.example.beta", "Beta")
        TestSupport.launch()
        rule.tap("📱 Apps"); rule.waitFor("Alpha")
        // With no app picked, starting is refused with a toast and no session.
        rule.tap("Start quiet")
        assertEquals("Pick at least one app", ShadowToast.getTextOfLatestToast())
        assertTrue(sessions.isEmpty())
        rule.tap("Alpha"); rule.tap("Beta"); rule.tap("Start quiet")
        // Compared as sets so the order of the stored apps does not matter.
        assertEquals("apps" to setOf("com.example.alpha", "com.example.beta"), sessions.single().let { it.kind to it.apps.toSet() })
    }

    @Test
    fun chosenContactsStartWithTheirNumbers() {
        TestSupport.freshData(); TestSupport.grantListener()
        TestSupport.contacts(arrayOf("k1", "Ann", "+1 555 123 4567"), arrayOf("k2", "Bob", "555 987 6543"))
        TestSupport.launch()
        rule.tap("👤 Contacts"); rule.waitFor("Ann")
        rule.tap("Ann"); rule.tap("Bob"); rule.tap("Start quiet")
        val s = sessions.single()
        assertEquals("contacts", s.kind)
        // The numbers are stored as listed, spaces and plus sign kept, in the order the contacts
        // were tapped.
        assertEquals(listOf("+1 555 123 4567", "555 987 6543"), s.contacts.flatMap { it.numbers })
    }

    @Test
    fun aGroupStartsWithWhatItHoldsAndAnEmptyOneCannot() {
        TestSupport.freshData(); TestSupport.grantListener()
        val family = QuietGroup(name = "Family", emoji = "🏠", apps = listOf("com.example.chat"),
            contacts = listOf(ContactRef("Ann", listOf("5551234567"), "k1")), silenceCalls = false)
        // A group with content and one left empty, offered as chips beside the other choices.
        Repo.update { it.copy(groups = listOf(family, QuietGroup(name = "Empty", emoji = "📚"))) }
        TestSupport.launch()
        // The empty group cannot start a session.
        rule.tap("📚 Empty"); rule.tap("Start quiet")
        assertTrue(sessions.isEmpty())
        rule.tap("🏠 Family"); rule.tap("Start quiet")
        val s = sessions.single()
        assertEquals(listOf("group", family.id, "Family"), listOf(s.kind, s.sourceId, s.label))
        // The session copies the group's apps and contacts.
        assertEquals(family.apps to family.contacts, s.apps to s.contacts)
    }

    @Test
    fun aRunningSessionIsExtendedThenEndedIntoHistory() {
        TestSupport.freshData(); TestSupport.grantDnd()
        // The session is started before launch, so the page opens on the running view.
        QuietEngine.start(app, QuietEngine.sessionAll("alarms", System.currentTimeMillis() + 60 * 60_000L))
        val endAt = sessions.single().endAt
        TestSupport.launch()
        rule.shows("left", substring = true)
        rule.tap("+15 min")
        // `+15 min` adds 900,000 ms to the stored end.
        assertEquals(endAt + 15 * 60_000L, sessions.single().endAt)
        rule.tap("End now")
        // Ending moves the session into history and gives back normal sound.
        assertTrue(sessions.isEmpty())
        assertEquals("Everything", Repo.data.value.history.single().label)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }

    /**
     * Formats a time as eight digits (month, day, year) with no separators, the form the date
     * field takes as typed text.
     */
    private fun mmddyyyy(ms: Long) = SimpleDateFormat("MMddyyyy", Locale.US).format(ms)

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun scheduleDailyAtTenAndRefuseAWeeklyRangeOfEightDays() {
        TestSupport.freshData()
        TestSupport.launch()
        rule.tap("1 h"); rule.tap("Add to Scheduled")
        val sc = Repo.data.value.schedules.single()
        // The default start minute is 1320 (22:00), and tapping "1 h" sets a 60-minute duration.
        assertEquals(listOf(22 * 60, 60), listOf(sc.startMinute, sc.durationMin))
        assertTrue(sc.repeatDaily)
        // `nextAt` is the next 22:00 from now.
        assertEquals(Schedule.nextOccurrence(22 * 60), sc.nextAt)
        rule.shows("Scheduled quiet")
        rule.shows("Everything", substring = true)

        rule.tap("Home"); rule.tap("📅 Date range")
        // Opens the start picker: the node is matched by a "Start " prefix, and the Start quiet
        // button is left out.
        rule.onNode(hasText("Start ", substring = true) and !hasText("Start quiet")).performClick(); rule.waitForIdle()
        val start = at(1, 9, 30)
        // Fields 0, 1 and 2 are the date, hour and minute.
        rule.type(0, mmddyyyy(start)); rule.type(1, "9"); rule.type(2, "30"); rule.tap("AM"); rule.tap("OK")
        rule.shows("Start ${fmtDateTime(app, start)}")
        // The end is the same day at 8, before the 9:30 start, so adding is refused.
        rule.tap("End", substring = true); rule.type(0, mmddyyyy(start)); rule.type(1, "8"); rule.tap("OK")
        rule.tap("Add to Scheduled")
        assertEquals("The end must be after the start", ShadowToast.getTextOfLatestToast())
        // The new end date makes the range longer than a weekly range may last, so the weekly add
        // is refused as well.
        rule.tap("End", substring = true); rule.type(0, mmddyyyy(at(9, 9))); rule.tap("OK")
        rule.tap("Every week"); rule.tap("Add to Scheduled")
        assertEquals("A weekly range can last at most 7 days", ShadowToast.getTextOfLatestToast())
        // Only the daily schedule was stored; both range attempts added nothing.
        assertEquals(1, Repo.data.value.schedules.size)
    }
}

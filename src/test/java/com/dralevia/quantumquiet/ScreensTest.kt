/*
 * Covers Setup, Scheduled, Insights, More and Backup, each reached from the main activity's tabs.
 * The tests change state through taps, picker results and lifecycle moves. They then check three
 * things: `Repo`'s stored data, the intents the app started, and the pixels drawn. Native graphics
 * and a fixed screen size are used so the screens lay out and draw as on a phone. Intents started
 * by the app pile up in the shadow application, so tests drain them with `lastStarted` before the
 * tap they check.
 */
package com.dralevia.quantumquiet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.dralevia.quantumquiet.TestSupport.app
import com.dralevia.quantumquiet.TestSupport.at
import com.dralevia.quantumquiet.TestSupport.shows
import com.dralevia.quantumquiet.TestSupport.tap
import com.dralevia.quantumquiet.TestSupport.type
import com.dralevia.quantumquiet.data.QuietGroup
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.data.Schedule
import com.dralevia.quantumquiet.quiet.Perm
import com.dralevia.quantumquiet.quiet.Perms
import com.dralevia.quantumquiet.quiet.QuietEngine
import com.dralevia.quantumquiet.ui.TIP_JAR_URL
import com.dralevia.quantumquiet.ui.WEBSITE
import com.dralevia.quantumquiet.ui.fmtDateTime
import com.dralevia.quantumquiet.ui.fmtMinuteOfDay
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Setup, Scheduled, Insights, More and Backup (jobs 2, 17, 19, 20, 21), each driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreensTest {
    /**
     * An empty compose rule; activities come from `TestSupport.launch`.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val data get() = Repo.data.value
    /**
     * `single` fails the test if no stored schedule, or more than one, has that label.
     */
    private fun schedule(label: String) = data.schedules.single { it.label == label }

    /** The last activity the app started (and drops the ones before it). */
    private fun lastStarted(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()

    /** Taps a node with no scroll parent: a bottom-bar tab or a dialog button. */
    private fun press(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    /** A control (switch, chip) that sits in the same card as [cardText]. */
    private fun inCard(m: SemanticsMatcher, cardText: String) = m and hasAnySibling(hasText(cardText, substring = true))

    // ---- job 2: Setup ----------------------------------------------------------------------

    @Test
    fun setupShowsEachPermFromPermsHasAndDndTurnOnOpensItsSettingsThenRereadsOnResume() {
        TestSupport.freshData()
        val scenario = TestSupport.launch()
        press("More"); rule.tap("Setup")
        // The DND row shows as on when a sibling carries the content description "On".
        fun dndOn() = rule.onNode(hasText(Perm.DND.title) and hasAnySibling(hasContentDescription("On")))
        fun turnOn(p: Perm) = rule.onNode(hasText("Turn on") and hasAnySibling(hasText(p.title)))
        // Each permission gets one check: the calls row is hidden where call screening is
        // unavailable, a granted permission shows no Turn on button, and any other one shows it.
        for (p in Perm.entries) when {
            p == Perm.CALLS && !Perms.callScreeningAvailable(app) -> rule.onNodeWithText(p.title).assertDoesNotExist()
            Perms.has(app, p) -> turnOn(p).assertDoesNotExist()
            else -> turnOn(p).assertExists()
        }
        // Drains earlier starts so the check below sees only the intent from this click.
        lastStarted()
        turnOn(Perm.DND).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, lastStarted()?.action)
        dndOn().assertDoesNotExist()
        TestSupport.grantDnd()
        // Going to STARTED and back to RESUMED runs the resume path, where the screen reads the
        // grants again.
        scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        dndOn().assertExists()
        turnOn(Perm.DND).assertDoesNotExist()
    }

    // ---- job 17: Scheduled ------------------------------------------------------------------

    @Test
    fun dailyScheduleCardPausesSwitchesOffTogglesDailyAndRetimesThroughTheClock() {
        TestSupport.freshData()
        QuietEngine.addSchedule(app, Schedule(label = "Morning", startMinute = 7 * 60, repeatDaily = true))
        TestSupport.launch()
        press("Scheduled")
        // Pausing marks the schedule as paused and changes its card text; resuming shows the next
        // time again.
        rule.tap("⏸ Pause")
        assertTrue(schedule("Morning").paused); rule.shows("then carries on", substring = true)
        rule.tap("▶ Resume")
        assertFalse(schedule("Morning").paused); rule.shows("Next:", substring = true)
        // `onNode` needs exactly one match, so the card's switch is the only toggleable node on
        // screen.
        rule.onNode(isToggleable()).performClick(); rule.waitForIdle()
        assertFalse(schedule("Morning").enabled); rule.shows("Off"); rule.onNodeWithText("⏸ Pause").assertDoesNotExist()
        // Switched back on before the next edits.
        rule.onNode(isToggleable()).performClick(); rule.waitForIdle()
        rule.tap("🔁 Daily")
        // With daily turned off the card reads "Once".
        assertFalse(schedule("Morning").repeatDaily); rule.shows("For 1 h · Once", substring = true)
        rule.tap("🕒 Time")
        // A daily schedule's time picker has no date, so fields 0 and 1 are the hour and minute.
        rule.type(0, "8"); rule.type(1, "30"); press("OK")
        assertEquals(8 * 60 + 30, schedule("Morning").startMinute)
        // Retiming leaves the schedule on.
        assertTrue(schedule("Morning").enabled)
        rule.shows("${fmtMinuteOfDay(app, 8 * 60 + 30)} · Morning")
    }

    @Test
    fun rangeScheduleTakesARepeatFromTheMenuAndNewDatesWhoseEndIsAfterTheStart() {
        TestSupport.freshData()
        QuietEngine.addSchedule(app, Schedule(label = "Trip", rangeStart = at(1, 9), rangeEnd = at(1, 11)))
        TestSupport.launch()
        press("Scheduled")
        // The repeat is chosen from a menu and stored as the string "monthly".
        rule.tap("🔁 Repeat…"); press("Monthly")
        assertEquals("monthly", schedule("Trip").rangeRepeat); rule.shows("🔁 Every month")
        rule.tap("🕒 Time"); press("OK")                  // start kept at 9:00
        // The second picker is the end: an 8:00 end is before the 9:00 start and is refused.
        rule.type(1, "8"); press("OK")                    // end 8:00, before the start
        assertEquals("The end must be after the start", ShadowToast.getTextOfLatestToast())
        // The refused edit leaves both stored times as they were.
        assertEquals(at(1, 9) to at(1, 11), schedule("Trip").let { it.rangeStart to it.rangeEnd })
        rule.tap("🕒 Time"); rule.type(1, "10"); press("OK")   // start 10:00
        // Here field 2 is the minute, so this end is 11:30.
        rule.type(2, "30"); press("OK")                   // end 11:30
        assertEquals(at(1, 10) to at(1, 11, 30), schedule("Trip").let { it.rangeStart to it.rangeEnd })
        rule.shows("${fmtDateTime(app, at(1, 10))} → ${fmtDateTime(app, at(1, 11, 30))}", substring = true)
    }

    @Test
    fun deletingAScheduleAsksFirstThenRemovesItAndGoToQuietGoesHome() {
        TestSupport.freshData()
        QuietEngine.addSchedule(app, Schedule(label = "Morning", startMinute = 7 * 60, repeatDaily = true))
        QuietEngine.addSchedule(app, Schedule(label = "Trip", rangeStart = at(1, 9), rangeEnd = at(1, 11)))
        TestSupport.launch()
        press("Scheduled")
        // Both cards have a Delete button; matching the card's text picks the one for Morning.
        rule.onNode(inCard(hasText("🗑 Delete"), "Morning")).performClick(); rule.waitForIdle()
        rule.shows("Delete schedule?"); press("Cancel")
        assertEquals(2, data.schedules.size)
        rule.onNode(inCard(hasText("🗑 Delete"), "Morning")).performClick(); rule.waitForIdle()
        press("Delete")
        assertEquals(listOf("Trip"), data.schedules.map { it.label })
        rule.onNodeWithText("Morning", substring = true).assertDoesNotExist()
        rule.shows("📅 Trip")
        rule.tap("Go to Quiet")
        rule.shows("Start quiet")
    }

    @Test
    fun aScheduleWhoseGroupWasDeletedIsMarkedOnItsCard() {
        TestSupport.freshData()
        val work = QuietGroup(name = "Work", emoji = "💼", apps = listOf("com.example.mail"))
        val games = QuietGroup(name = "Games", emoji = "🎮", apps = listOf("com.example.game"))
        Repo.update { it.copy(groups = listOf(work, games)) }
        // Sessions with time 0 are built only to copy their kind, source and label into schedules.
        listOf(QuietEngine.sessionGroup(work, 0L), QuietEngine.sessionGroup(games, 0L), QuietEngine.sessionAll("alarms", 0L)).forEach { s ->
            QuietEngine.addSchedule(app, Schedule(kind = s.kind, sourceId = s.sourceId, label = s.label, startMinute = 7 * 60, repeatDaily = true))
        }
        TestSupport.launch()
        press("Groups"); rule.tap("Work"); rule.tap("Delete group"); press("Delete")
        press("Scheduled")
        rule.onNode(hasText("Its group was deleted. Delete this schedule.") and hasAnySibling(hasText("Work", substring = true))).assertExists()
        // Only the Work schedule is marked; the Games and everything schedules are not.
        rule.onAllNodes(hasText("Its group was deleted. Delete this schedule.")).assertCountEquals(1)
    }

    // ---- job 19: Insights -------------------------------------------------------------------

    @Test
    fun insightsShowTotalsAndBothPeriodsThenClearHistoryEmptiesThem() {
        TestSupport.freshData()
        val now = System.currentTimeMillis()
        // Started 45 minutes ago; ending at once records 45 min.
        val all = QuietEngine.sessionAll("alarms", now + 3_600_000L).copy(startAt = now - 45 * 60_000L)
        val apps = QuietEngine.sessionApps(app, listOf("com.example.chat"), now + 3_600_000L)
            .copy(startAt = now - 90 * 60_000L, held = 3, calls = 1)
        // Starting then ending each session puts both into history.
        listOf(all, apps).forEach { QuietEngine.start(app, it); QuietEngine.end(app, it.id) }
        TestSupport.launch()
        press("Insights")
        // 45 + 90 = 135 minutes, shown as "2 h 15 min".
        rule.onNode(hasText("2 h 15 min") and hasAnySibling(hasText("of quiet"))).assertExists()
        rule.onNode(hasText("2") and hasAnySibling(hasText("sessions"))).assertExists()
        rule.onNode(hasText("3") and hasAnySibling(hasText("notifications held"))).assertExists()
        rule.onNode(hasText("1") and hasAnySibling(hasText("calls silenced"))).assertExists()
        listOf("🌙", "45 min · Full Quiet · Everything", "📱", "1 h 30 min · Focus · Chat", "🔔 3", "📞 1").forEach { rule.shows(it) }
        rule.tap("Clear history"); press("Clear")
        // Clearing history also zeroes the stored totals.
        assertTrue(data.history.isEmpty()); assertEquals(0, data.totalSessions); assertEquals(0L, data.totalMs)
        rule.shows("Your quiet periods will appear here.")
        rule.onNodeWithText("45 min · Full Quiet · Everything").assertDoesNotExist()
        // With history cleared the total shows "0 min".
        rule.onNode(hasText("0 min") and hasAnySibling(hasText("of quiet"))).assertExists()
    }

    // ---- job 20: More -----------------------------------------------------------------------

    private fun background(scenario: ActivityScenario<MainActivity>): Int {
        // Draws the whole window into a bitmap and reads one pixel in the left margin at
        // mid-height.
        var px = 0
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            px = bmp.getPixel(4, v.height / 2)   // the screen's left margin
        }
        return px
    }

    @Test
    @Config(qualifiers = "+night")
    fun themeChipsAreStoredAndAppliedWithSystemFollowingTheDevice() {
        // The two background colours the drawn pixel is compared with.
        val dark = 0xFF13101C.toInt(); val light = 0xFFFCFAFF.toInt()
        TestSupport.freshData()
        val scenario = TestSupport.launch()
        press("More")
        // With the device in night mode, the "system" theme draws the dark background.
        assertEquals(dark, background(scenario))          // "system" on a night-mode device
        rule.tap("Light")
        assertEquals("light", data.settings.theme); assertEquals(light, background(scenario))
        rule.tap("Dark")
        assertEquals("dark", data.settings.theme); assertEquals(dark, background(scenario))
        // System is chosen from Light, so the dark pixel can only come from following the device.
        rule.tap("Light"); rule.tap("System")
        assertEquals("system", data.settings.theme); assertEquals(dark, background(scenario))
    }

    @Test
    fun moreSwitchesAndKeywordsAreStoredAndAboutTipJarAndContactLinksOpen() {
        TestSupport.freshData()
        TestSupport.launch()
        press("More")
        // Scrolls each switch into view before clicking, as the list is longer than the screen.
        fun switch(i: Int) { rule.onAllNodes(isToggleable())[i].performScrollTo().performClick(); rule.waitForIdle() }
        (0..3).forEach { switch(it) }    // repeat callers, urgent words, texts from every app, summary
        with(data.settings) { assertFalse(repeatCaller); assertTrue(keywordBreak); assertFalse(textsAllApps); assertFalse(endSummary) }
        rule.onNode(hasSetTextAction() and hasText("Words", substring = true)).performTextReplacement("fire, flood")
        rule.waitForIdle()
        // The typed text "fire, flood" is split on the comma and trimmed into two words.
        assertEquals(listOf("fire", "flood"), data.settings.keywordList())
        // Drains earlier starts so only the Tip Jar's intent is read below.
        lastStarted()
        rule.tap("Tip Jar")
        assertEquals(Intent.ACTION_VIEW to TIP_JAR_URL, lastStarted()!!.let { it.action to it.dataString })
        rule.tap("About")
        // The About dialog shows the version name with the version code in brackets.
        rule.shows("1.4.0 (5)")
        press("Email")
        assertEquals("mailto", lastStarted()!!.data!!.scheme)
        press("Website")
        assertEquals(Intent.ACTION_VIEW to WEBSITE, lastStarted()!!.let { it.action to it.dataString })
        // Closing the dialog removes its text.
        press("Close")
        rule.onNodeWithText("1.4.0 (5)").assertDoesNotExist()
    }

    // ---- job 21: Backup ---------------------------------------------------------------------

    /** Answers the document picker the app opened last with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File, expectAction: String) {
        // Takes the app's last request for a result, checks its action, then sends RESULT_OK with
        // the file's URI as the picker's answer.
        scenario.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            assertEquals(expectAction, asked.intent.action)
            a.activityResultRegistry.dispatchResult(asked.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForIdle()
    }

    @Test
    fun saveWritesTheExportToThePickedFile() {
        TestSupport.freshData()
        Repo.update { it.copy(groups = listOf(QuietGroup(name = "Work", apps = listOf("com.example.mail")))) }
        val scenario = TestSupport.launch()
        press("More")
        // The backup name is stored in settings once saved.
        rule.onNode(hasSetTextAction() and hasText("Backup name", substring = true)).performTextReplacement("Pixel")
        rule.tap("Save")
        val file = File.createTempFile("backup", ".json")
        // The file's stream goes through the shadow: closing a real ParcelFileDescriptor fails on JDK 17.
        shadowOf(app.contentResolver).registerOutputStream(Uri.fromFile(file), file.outputStream())
        pick(scenario, file, Intent.ACTION_CREATE_DOCUMENT)
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast())
        // Removes `createdAt` from both exports, as each export gets its own stamp.
        fun noStamp(t: String) = JSONObject(t).apply { remove("createdAt") }.toString()
        // The saved file holds the same JSON as a fresh export with the same name.
        assertEquals(noStamp(Repo.exportJson("Pixel")), noStamp(file.readText()))
        assertEquals("Pixel", data.settings.backupName)
    }

    @Test
    fun openShowsTheBackupAndRestoresItsGroupsButRefusesAFileThatIsNotABackup() {
        TestSupport.freshData()
        Repo.update { it.copy(groups = listOf(QuietGroup(name = "Work"), QuietGroup(name = "Games"))) }
        QuietEngine.addSchedule(app, Schedule(label = "Morning", repeatDaily = true))
        // Exported while the store has two groups and one schedule, then the store is emptied so
        // the restore shows.
        val backup = File.createTempFile("backup", ".json").apply { writeText(Repo.exportJson("Old phone")) }
        Repo.update { it.copy(groups = emptyList(), schedules = emptyList()) }
        val scenario = TestSupport.launch()
        press("More")
        rule.tap("Open")
        // A plain text file is refused with a toast, and no restore prompt appears.
        pick(scenario, File.createTempFile("notes", ".txt").apply { writeText("shopping list") }, Intent.ACTION_OPEN_DOCUMENT)
        assertEquals("That file is not a Quantum Quiet backup", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Restore", substring = true).assertDoesNotExist()
        rule.tap("Open")
        pick(scenario, backup, Intent.ACTION_OPEN_DOCUMENT)
        rule.shows("Restore \"Old phone\"?")
        // The prompt counts the groups and schedules in the file before anything is replaced.
        rule.shows("with 2 groups and 1 schedules", substring = true)
        press("Restore")
        // The restore brings back the groups in their order and the schedule.
        assertEquals(listOf("Work", "Games"), data.groups.map { it.name })
        assertEquals(listOf("Morning"), data.schedules.map { it.label })
        assertEquals("Restored \"Old phone\"", ShadowToast.getTextOfLatestToast())
    }
}

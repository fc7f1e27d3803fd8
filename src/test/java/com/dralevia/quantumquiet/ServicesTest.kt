/*
 * Drives the notification listener, call screening and tile services through Robolectric the way
 * the system would call them, after a quiet session has been started with QuietEngine on fresh
 * Repo data. Each test first calls TestSupport.freshData, because every result is read back from
 * the one session in Repo.data or from the shadow NotificationManager. The helpers build a
 * StatusBarNotification, an incoming ParcelableCall with a tel handle, and a newly created service
 * for each use.
 */
package com.dralevia.quantumquiet

import android.app.Notification
import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_NONE
import android.net.Uri
import android.os.Process
import android.service.notification.StatusBarNotification
import android.service.quicksettings.Tile
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import android.telecom.ParcelableCall
import com.dralevia.quantumquiet.data.ContactRef
import com.dralevia.quantumquiet.data.LEVEL_TOTAL
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.quiet.QuietCallScreeningService
import com.dralevia.quantumquiet.quiet.QuietEngine
import com.dralevia.quantumquiet.quiet.QuietListenerService
import com.dralevia.quantumquiet.quiet.QuietTileService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The three services as Android binds and calls them: notification listener, call screening, tile. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app get() = TestSupport.app
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private fun now() = System.currentTimeMillis()
    /**
     * One minute in milliseconds, so 30 * min is 1_800_000 and a session ends half an hour after
     * it starts.
     */
    private val min = 60_000L
    private val reader = "com.example.reader"
    /**
     * The number is stored with spaces and a country code, while the call tests dial it as
     * "555-123-4567" and "+15551234567" and expect both forms to match this contact.
     */
    private val ana = ContactRef("Ana Lima", listOf("+1 555 123 4567"))

    /**
     * single() throws unless there is exactly one session, so every assertion made through it also
     * checks that only one session exists.
     */
    private fun session() = Repo.data.value.sessions.single()

    private fun sbn(pkg: String, id: Int, title: String = "New post", text: String = "Read it",
                    ongoing: Boolean = false, category: String? = null): StatusBarNotification {
        val n = Notification.Builder(app, "any").setSmallIcon(R.drawable.ic_stat_quiet)
            .setContentTitle(title).setContentText(text).setOngoing(ongoing).setCategory(category).build()
        // The package name is also used as the op package, with no tag and a fixed uid, so
        // notifications that differ only in id still get distinct keys.
        return StatusBarNotification(pkg, pkg, id, null, 10_123, 0, n, Process.myUserHandle(), null, now())
    }

    /**
     * create() only runs onCreate, so onListenerConnected is called by hand here, as the system
     * would after binding the listener.
     */
    private fun listener() = Robolectric.buildService(QuietListenerService::class.java).create().get()
        .apply { onListenerConnected() }

    private fun call(number: String): CallResponse {
        // A new service instance is built for each call, so a pass that lets a repeat caller ring
        // has to outlast any single instance.
        val svc = Robolectric.buildService(QuietCallScreeningService::class.java).create().get()
        svc.onScreenCall(Call.Details.createFromParcelableCall(ParcelableCall.ParcelableCallBuilder()
            .setId("1").setHandle(Uri.fromParts("tel", number, null))
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).createParcelableCall()))
        // The shadow records the service's last respondToCall, and get() fails the test if the
        // service never responded.
        return shadowOf(svc).lastRespondToCallInput.get().callResponse
    }

    private fun tile() = Robolectric.buildService(QuietTileService::class.java).create().get()

    // ---- Job 11: QuietListenerService --------------------------------------------------------

    @Test
    fun job11_aNotificationFromAQuietedAppIsHeldAndCounted() {
        TestSupport.freshData()
        QuietEngine.start(app, QuietEngine.sessionApps(app, listOf(reader), now() + 30 * min))
        val posted = sbn(reader, 1)

        // The held notification comes from another package, so the only notification in the shadow
        // manager afterwards is the app's own status notification.
        listener().onNotificationPosted(posted)

        assertEquals(1, session().held)
        assertEquals(listOf(posted.key), session().heldKeys)
        val status = shadowOf(nm).allNotifications.single()
        assertEquals("1 notification held", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun keywordMessagesPassAndOngoingOrOwnNotificationsAreLeftAlone() {
        TestSupport.freshData()
        // The keywords are lower case and separated by a comma and a space, while the posted text
        // says "URGENT", so the match is expected to ignore case.
        Repo.update { it.copy(settings = it.settings.copy(keywordBreak = true, keywords = "urgent, emergency")) }
        // The app's own package is on the quieted list, so the third post below checks that the
        // app's own notifications are skipped even when their package is listed.
        QuietEngine.start(app, QuietEngine.sessionApps(app, listOf(reader, app.packageName), now() + 30 * min))
        val l = listener()

        l.onNotificationPosted(sbn(reader, 1, text = "URGENT: call home"))
        l.onNotificationPosted(sbn(reader, 2, ongoing = true))
        l.onNotificationPosted(sbn(app.packageName, 3))

        // Only the keyword message counts as passed; the ongoing notification and the app's own
        // are counted neither as passed nor as held.
        assertEquals(1, session().passed)
        assertEquals(0, session().held)
        assertTrue(session().heldKeys.isEmpty())
    }

    @Test
    fun aMessageFromAQuietedContactIsHeldInAnyMessagingApp() {
        TestSupport.freshData()
        QuietEngine.start(app, QuietEngine.sessionContacts(listOf(ana), now() + 30 * min))
        // Matching a contact needs both the contact's name as the title and CATEGORY_MESSAGE,
        // which is why the third post with the same title is let through.
        val fromAna = sbn("com.chat", 1, title = "Ana Lima", category = Notification.CATEGORY_MESSAGE)
        val l = listener()

        l.onNotificationPosted(fromAna)
        l.onNotificationPosted(sbn("com.chat", 2, title = "Bob", category = Notification.CATEGORY_MESSAGE))
        l.onNotificationPosted(sbn("com.chat", 3, title = "Ana Lima"))   // not a message

        assertEquals(listOf(fromAna.key), session().heldKeys)
    }

    // ---- Job 12: QuietCallScreeningService ---------------------------------------------------

    @Test
    fun job12_aCallFromAQuietedContactIsSilencedAndCounted() {
        TestSupport.freshData()
        QuietEngine.start(app, QuietEngine.sessionContacts(listOf(ana), now() + 30 * min))

        assertTrue(call("555-123-4567").silenceCall)

        assertEquals(1, session().calls)
    }

    @Test
    fun aRepeatCallWithinThreeMinutesRingsAndOtherCallersAlwaysRing() {
        TestSupport.freshData()
        Repo.update { it.copy(settings = it.settings.copy(repeatCaller = true)) }
        QuietEngine.start(app, QuietEngine.sessionContacts(listOf(ana), now() + 30 * min))

        assertTrue(call("555-123-4567").silenceCall)
        // Trace with repeatCaller on: the first call is silenced (calls = 1), this second one
        // within three minutes rings, the third is silenced again (calls = 2), and the unknown
        // number rings without being counted.
        assertFalse(call("+15551234567").silenceCall)    // the same person again, within 3 minutes
        assertTrue(call("555-123-4567").silenceCall)     // the pass-through is used up
        assertFalse(call("555-987-6543").silenceCall)    // not a quieted contact

        assertEquals(2, session().calls)
    }

    // ---- Job 13: QuietTileService -----------------------------------------------------------

    @Test
    fun job13_aTileTapStartsQuietForEverythingAndASecondTapEndsIt() {
        TestSupport.freshData(); TestSupport.grantDnd()
        Repo.update { it.copy(settings = it.settings.copy(lastMinutes = 45, allLevel = LEVEL_TOTAL)) }
        val t = tile()

        // The session start time is taken inside onClick, so endAt can only be bracketed between
        // before + 45 min and after + 45 min.
        val before = now(); t.onClick(); val after = now()

        val s = session()
        assertEquals("all", s.kind)
        assertEquals(LEVEL_TOTAL, s.level)
        assertTrue(s.endAt in before + 45 * min..after + 45 * min)
        // allLevel LEVEL_TOTAL is expected to set the interruption filter to NONE, which needs the
        // DND access granted above.
        assertEquals(INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
        assertEquals(Tile.STATE_ACTIVE, t.qsTile.state)
        assertEquals("Until " + QuietEngine.untilText(app, s.endAt), t.qsTile.subtitle)

        // The second tap removes the session and is expected to restore INTERRUPTION_FILTER_ALL.
        t.onClick()

        assertTrue(Repo.data.value.sessions.isEmpty())
        assertEquals(INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertEquals(Tile.STATE_INACTIVE, t.qsTile.state)
    }

    @Test
    fun withoutDndAccessATileTapStartsNothing() {
        // With policy access denied, the tap starts no session and the tile's subtitle points the
        // user to the app instead.
        TestSupport.freshData(); TestSupport.grantDnd(false)
        val t = tile()

        t.onClick()

        assertTrue(Repo.data.value.sessions.isEmpty())
        assertEquals(Tile.STATE_INACTIVE, t.qsTile.state)
        assertEquals("Open app to set up", t.qsTile.subtitle)
    }
}

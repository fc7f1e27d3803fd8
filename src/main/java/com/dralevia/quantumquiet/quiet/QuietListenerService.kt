package com.dralevia.quantumquiet.quiet

import android.app.Notification
import android.app.Person
import android.os.Bundle
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.dralevia.quantumquiet.data.ContactRef
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.data.Session
import com.dralevia.quantumquiet.data.digitsOf
import com.dralevia.quantumquiet.data.sameNumber

/**
 * Holds notifications for active sessions: notifications from apps selected in a
 * session, and messages (default SMS app, or anything the system marks as
 * messaging) from the session's selected contacts. Held notifications are
 * snoozed until the session ends.
 */
class QuietListenerService : NotificationListenerService() {

    override fun onListenerConnected() {
        // release() reaches the service through this reference. It is cleared on disconnect and
        // destroy, so release() then does nothing.
        instance = this
        Repo.init(applicationContext)
        QuietEngine.sweep(applicationContext)
    }

    override fun onListenerDisconnected() {
        instance = null
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        try { handle(sbn) } catch (_: Exception) { /* never disturb the shade */ }
    }

    private fun handle(sbn: StatusBarNotification) {
        // The app's own notifications are never held, which keeps the session status notification
        // visible.
        if (sbn.packageName == packageName) return
        Repo.init(applicationContext)
        val data = Repo.data.value
        if (data.sessions.isEmpty()) return
        val now = System.currentTimeMillis()

        // Expired sessions are swept before matching.
        if (data.sessions.any { it.endAt <= now }) QuietEngine.sweep(applicationContext)

        // Active sessions with more than 1.5s left.
        val active = Repo.data.value.sessions.filter { it.kind != "all" && it.endAt - now > 1500L }
        if (active.isEmpty()) return
        // Ongoing or non-clearable notifications are left alone.
        if (sbn.isOngoing || !sbn.isClearable) return

        val n = sbn.notification ?: return
        val extras = n.extras ?: Bundle.EMPTY

        // Apps selected in a session are held by that session's rule alone.
        val ownSession = active.filter { sbn.packageName in it.apps }.maxByOrNull { it.endAt }
        // Otherwise a message from one of the selected contacts picks the session.
        val s = ownSession ?: if (isMessage(sbn, n, extras, data.settings.textsAllApps)) {
            // When several sessions match, the one ending last wins, so the snooze covers the
            // longest quiet period.
            active.filter { it.silenceTexts && it.contacts.any { c -> fromContact(c, extras) } }
                .maxByOrNull { it.endAt }
        } else null
        if (s == null) return

        // The passthrough word inside a matching message -> deliver, count, move on.
        if (data.settings.keywordBreak && hasKeyword(extras, data.settings.keywordList())) {
            // The notification stays posted. Only the passed count changes.
            Repo.update { d ->
                d.copy(sessions = d.sessions.map { x ->
                    if (x.id == s.id) x.copy(passed = x.passed + 1) else x
                })
            }
            return
        }

        // Snooze until the session ends (at least 2s); the system re-posts it then.
        val resume = (s.endAt - now).coerceAtLeast(2000L)
        snoozeNotification(sbn.key, resume)
        val after = Repo.update { d ->
            d.copy(sessions = d.sessions.map { x ->
                if (x.id == s.id) {
                    // held counts every snooze, including repeats of one key. heldKeys stays free
                    // of duplicates and keeps only the 200 most recent keys, so older ones are not
                    // released early.
                    x.copy(
                        held = x.held + 1,
                        heldKeys = if (sbn.key in x.heldKeys) x.heldKeys
                                   else (x.heldKeys + sbn.key).takeLast(200)
                    )
                } else x
            })
        }
        after.sessions.firstOrNull { it.id == s.id }
            ?.let { QuietEngine.postStatus(applicationContext, it) }
    }

    /** A message: from the default SMS app, or (toggle on) anything
     *  Android itself marks as messaging. */
    private fun isMessage(
        sbn: StatusBarNotification,
        n: Notification,
        extras: Bundle,
        allApps: Boolean
    ): Boolean {
        // A lookup failure counts as "no default SMS app". A null never equals a package name.
        val defaultSms = try { Telephony.Sms.getDefaultSmsPackage(this) } catch (_: Exception) { null }
        if (sbn.packageName == defaultSms) return true
        if (!allApps) return false
        return n.category == Notification.CATEGORY_MESSAGE ||
            extras.containsKey(Notification.EXTRA_MESSAGES)
    }

    private fun text(extras: Bundle, key: String): String =
        extras.getCharSequence(key)?.toString()?.trim().orEmpty()

    /** Does the notification's conversation belong to this contact? Checks the
     *  titles, any attached Person's name and URI, and the latest sender.
     *  Numeric labels match by number. */
    private fun fromContact(c: ContactRef, extras: Bundle): Boolean {
        val shown = listOf(
            text(extras, Notification.EXTRA_TITLE),
            text(extras, Notification.EXTRA_CONVERSATION_TITLE),
            text(extras, Notification.EXTRA_TITLE_BIG)
        ).filter { it.isNotEmpty() }
        if (shown.any { isThisContact(c, it) }) return true
        // Person objects attached to the notification.
        try {
            @Suppress("DEPRECATION")
            val people = extras.getParcelableArrayList<Person>(Notification.EXTRA_PEOPLE_LIST)
            if (people != null) for (p in people) {
                if (isThisContact(c, p.name?.toString() ?: "")) return true
                val u = p.uri ?: ""
                // Only tel: URIs are compared by number. Other URIs can match only through the
                // lookup key.
                if (u.startsWith("tel:") && c.numbers.any { sameNumber(it, u) }) return true
                // A URI containing the contact's lookup key is the same contact.
                if (c.lookupKey.isNotBlank() && u.contains(c.lookupKey)) return true
            }
        } catch (_: Exception) {}
        // The sender of the last message.
        try {
            val raw = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
            if (raw != null) {
                val msgs = Notification.MessagingStyle.Message.getMessagesFromBundleArray(raw)
                val senderName = msgs.lastOrNull()?.senderPerson?.name?.toString() ?: ""
                if (isThisContact(c, senderName)) return true
            }
        } catch (_: Exception) {}
        return false
    }

    private fun isThisContact(c: ContactRef, shown: String): Boolean {
        val s = shown.trim()
        if (s.isEmpty()) return false
        if (c.name.isNotBlank() && s.equals(c.name.trim(), ignoreCase = true)) return true
        // A label counts as a number only with no letters and at least 7 digits, so names
        // containing digits are compared by name alone.
        if (s.count { it.isLetter() } == 0 && digitsOf(s).length >= 7) {
            if (c.numbers.any { sameNumber(it, s) }) return true
        }
        return false
    }

    private fun hasKeyword(extras: Bundle, words: List<String>): Boolean {
        if (words.isEmpty()) return false
        // The text is lowercased and words match as substrings. "art" would match "party", and a
        // word with capitals never matches.
        val blob = (text(extras, Notification.EXTRA_TITLE) + " " +
                text(extras, Notification.EXTRA_TEXT) + " " +
                text(extras, Notification.EXTRA_BIG_TEXT))
            .lowercase()
        return words.any { blob.contains(it) }
    }

    companion object {
        @Volatile
        private var instance: QuietListenerService? = null

        /** Re-posts everything held for this session by snoozing each key for 700 ms. */
        fun release(s: Session) {
            // With no connected listener nothing is released early. Held notifications return when
            // their own snooze ends.
            val svc = instance ?: return
            for (key in s.heldKeys) {
                // The short 700 ms snooze makes the system re-post each key almost at once. Keys
                // that are no longer snoozed are skipped on failure.
                try { svc.snoozeNotification(key, 700L) } catch (_: Exception) {}
            }
        }
    }
}

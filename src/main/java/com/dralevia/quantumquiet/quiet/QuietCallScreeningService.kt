/*
 * Silences incoming calls when an unexpired session, other than kind "all", has call silencing on
 * and lists a contact whose number matches. shouldSilence sweeps the engine, then reads Repo,
 * applies the repeat-caller rule using per-number timestamps in shared preferences, and finally
 * bumps the session's call count and posts its status.
 */
package com.dralevia.quantumquiet.quiet

import android.content.Context
import android.telecom.Call
import android.telecom.CallScreeningService
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.data.digitsOf
import com.dralevia.quantumquiet.data.sameNumber

/**
 * Silences incoming calls from contacts selected in an active session that
 * silences calls. Errors leave the call ringing normally.
 */
class QuietCallScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        val resp = CallResponse.Builder()
        try {
            val incoming = callDetails.callDirection == Call.Details.DIRECTION_INCOMING
            if (incoming) {
                val number = callDetails.handle?.schemeSpecificPart ?: ""
                if (shouldSilence(number)) {
                    resp.setSilenceCall(true)
                }
            }
        } catch (_: Exception) { }
        // This runs even after an exception, so every call gets a response, and it rings unless
        // silence was set.
        respondToCall(callDetails, resp.build())
    }

    private fun shouldSilence(number: String): Boolean {
        // A missing handle gives an empty string, so it and any number under three digits always
        // ring.
        if (digitsOf(number).length < 3) return false
        val ctx = applicationContext
        Repo.init(ctx)
        QuietEngine.sweep(ctx)
        val data = Repo.data.value
        val now = System.currentTimeMillis()
        val session = data.sessions.firstOrNull { s ->
            s.kind != "all" && s.silenceCalls && s.endAt > now &&
                s.contacts.any { c -> c.numbers.any { pn -> sameNumber(pn, number) } }
        } ?: return false

        // Repeat-caller: a second call from the same person within 3 minutes rings through.
        val prefs = ctx.getSharedPreferences("recent_calls", Context.MODE_PRIVATE)
        // The key is the last ten digits, so forms that differ only by a longer prefix share one
        // entry.
        val key = digitsOf(number).takeLast(10)
        if (data.settings.repeatCaller) {
            val last = prefs.getLong(key, 0L)
            // Example: a call 120000 ms after the last one is within 180000, so it rings and
            // clears the entry, and the next call starts over.
            if (last > 0L && now - last <= 3 * 60_000L) {
                prefs.edit().remove(key).apply()
                return false
            }
        }
        prefs.edit().putLong(key, now).apply()

        val after = Repo.update { d ->
            d.copy(sessions = d.sessions.map { s ->
                if (s.id == session.id) s.copy(calls = s.calls + 1) else s
            })
        }
        after.sessions.firstOrNull { it.id == session.id }
            ?.let { QuietEngine.postStatus(ctx, it) }
        return true
    }
}

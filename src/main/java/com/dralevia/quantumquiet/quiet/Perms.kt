/*
 * Checks which Perm values are held, works out which ones a Session still lacks, and builds the
 * Settings or role intents that request them. missingFor calls has for each permission it
 * considers, and open launches whichever intent the caller builds. Every check and intent builder
 * turns exceptions into false or null.
 */
package com.dralevia.quantumquiet.quiet

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.dralevia.quantumquiet.data.Session

object Perms {
    /**
     * Any exception, including a missing system service, counts as not held.
     */
    fun has(ctx: Context, p: Perm): Boolean = try {
        when (p) {
            Perm.DND -> ctx.getSystemService(NotificationManager::class.java)
                .isNotificationPolicyAccessGranted
            Perm.LISTENER -> listenerEnabled(ctx)
            Perm.CALLS -> ctx.getSystemService(RoleManager::class.java)
                .isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
            Perm.CONTACTS ->
                ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED
            // Below Android 13 there is no runtime notification permission, so it counts as held.
            Perm.NOTIFY ->
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            // Below Android 12 exact alarms need no grant, so this counts as held.
            Perm.EXACT ->
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        }
    } catch (e: Exception) { false }

    private fun listenerEnabled(ctx: Context): Boolean {
        // The setting holds flattened component names separated by colons. If the setting is
        // absent, no listener is enabled.
        val flat = Settings.Secure.getString(
            ctx.contentResolver, "enabled_notification_listeners"
        ) ?: return false
        // A match on package alone is enough, so any listener component of this app counts.
        return flat.split(":").any {
            ComponentName.unflattenFromString(it)?.packageName == ctx.packageName
        }
    }

    /**
     * Returns false when the device offers no call screening role or the role service is
     * unavailable.
     */
    fun callScreeningAvailable(ctx: Context): Boolean = try {
        ctx.getSystemService(RoleManager::class.java)
            .isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
    } catch (e: Exception) { false }

    /** Permissions a session needs that aren't held yet. */
    fun missingFor(ctx: Context, s: Session): List<Perm> {
        // A session of kind "all" only needs Do Not Disturb, and its apps and contacts are
        // ignored.
        if (s.kind == "all") {
            return buildList { if (!has(ctx, Perm.DND)) add(Perm.DND) }
        }
        val out = mutableListOf<Perm>()
        // silenceTexts only holds notifications when there are people to
        // protect, so it needs the listener exactly like apps do
        val needsHold =
            s.apps.isNotEmpty() || (s.contacts.isNotEmpty() && s.silenceTexts)
        // For example, a session with no apps but with contacts and silenceTexts set still needs
        // the listener.
        if (needsHold && !has(ctx, Perm.LISTENER)) out += Perm.LISTENER
        // Call screening and contacts are listed only when the device offers the role, so they are
        // never listed on devices without it. The result is ordered LISTENER, CALLS, CONTACTS.
        if (s.contacts.isNotEmpty() && s.silenceCalls && callScreeningAvailable(ctx)) {
            if (!has(ctx, Perm.CALLS)) out += Perm.CALLS
            if (!has(ctx, Perm.CONTACTS)) out += Perm.CONTACTS
        }
        return out
    }

    fun dndIntent() = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

    /**
     * On Android 11 and later this opens the detail page for QuietListenerService. Earlier
     * versions get the general listener list.
     */
    fun listenerIntent(ctx: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).putExtra(
                Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                ComponentName(ctx, QuietListenerService::class.java).flattenToString()
            )
        } else Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

    fun listenerListIntent() = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

    /**
     * Returns null if the role service is missing or building the request fails.
     */
    fun callRoleIntent(ctx: Context): Intent? = try {
        ctx.getSystemService(RoleManager::class.java)
            .createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
    } catch (e: Exception) { null }

    /**
     * Before Android 12 this falls back to the app details page, and has already reports EXACT as
     * held there.
     */
    fun exactIntent(ctx: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:${ctx.packageName}")
            )
        else appInfoIntent(ctx)

    fun appInfoIntent(ctx: Context) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))

    /**
     * NEW_TASK lets a non-Activity context start the screen, and addFlags changes the intent
     * passed in. Returns false if starting the activity throws, for example when nothing handles
     * the intent.
     */
    fun open(ctx: Context, intent: Intent): Boolean = try {
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (e: Exception) { false }
}

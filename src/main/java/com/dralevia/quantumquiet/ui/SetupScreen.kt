/*
 * Shows a welcome or setup checklist of permissions, one card per Perm entry, grouped by the
 * feature each one enables. A status map built from Perms.has drives every card, and fix(p) sends
 * the user to the matching system prompt or settings page. The map is rebuilt whenever the
 * caller's resumeTick or the local tick changes. Settings pages are re-checked through resumeTick,
 * and in-app prompts through localTick. PermCard draws one row and either shows a check mark or
 * offers a "Turn on" button that calls fix.
 */
package com.dralevia.quantumquiet.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevia.quantumquiet.quiet.Perm
import com.dralevia.quantumquiet.quiet.Perms

/**
 * Welcome screen and permission checklist.
 *
 * @param firstRun true for the one-time welcome (no close button).
 */
@Composable
fun SetupScreen(firstRun: Boolean, resumeTick: Int, onClose: () -> Unit) {
    // Context used for every Perms check, settings launch and toast on this screen.
    val ctx = LocalContext.current
    // Only the launcher callbacks below increment this counter, and each increment is just a
    // signal to rebuild status.
    var localTick by remember { mutableIntStateOf(0) }      // bumped when a system prompt returns
    // Both keys invalidate the cached map. For example, returning from the contacts prompt moves
    // localTick from 0 to 1, so Perms.has runs again for every entry.
    val status = remember(resumeTick, localTick) {          // recheck on resume
        Perm.entries.associateWith { Perms.has(ctx, it) }
    }

    // These system prompts complete back to us, so re-check as soon as they close.
    val askContacts = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { localTick++ }
    val askNotify = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { localTick++ }
    // StartActivityForResult is used because callRoleIntent returns a ready-made Intent. The
    // result code is ignored, and closing the prompt only triggers a re-check.
    val askRole = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { localTick++ }

    // Maps each Perm to the way it can be granted: a settings page through Perms.open, or a
    // launcher prompt. Granting is never assumed here, and only the next status rebuild reflects
    // the outcome.
    fun fix(p: Perm) {
        when (p) {
            // DND and notification access are granted on their own settings pages.
            Perm.DND -> if (!Perms.open(ctx, Perms.dndIntent()))
                // A toast is shown only when Perms.open reports false, so the user still gets a
                // manual path.
                toast(ctx, "Open Settings \u203a Notifications \u203a Do Not Disturb access")

            // Falls back to the full list when the app's own page can't be opened.
            Perm.LISTENER -> if (!Perms.open(ctx, Perms.listenerIntent(ctx)) &&
                !Perms.open(ctx, Perms.listenerListIntent()))
                toast(ctx, "Open Settings \u203a Notifications \u203a Notification access")

            // A null intent means no call-screening request is available. A launch that throws is
            // caught and produces the same message.
            Perm.CALLS -> {
                val intent = Perms.callRoleIntent(ctx)
                if (intent == null) {
                    toast(ctx, "Call screening is not available on this device")
                } else {
                    try { askRole.launch(intent) }
                    catch (e: Exception) {
                        toast(ctx, "Call screening is not available on this device")
                    }
                }
            }

            // The contacts result is not inspected, because the callback just bumps localTick.
            Perm.CONTACTS -> askContacts.launch(Manifest.permission.READ_CONTACTS)
            // Below Android 13 this branch launches nothing.
            Perm.NOTIFY -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)

            // Falls back to App info when the exact-alarm screen can't be opened.
            Perm.EXACT -> if (!Perms.open(ctx, Perms.exactIntent(ctx)))
                // The App info fallback's result is not checked, so no toast follows if it also
                // fails.
                Perms.open(ctx, Perms.appInfoIntent(ctx))
        }
    }

    // Counts true values across all Perm entries. With three granted, done is 3 and the line below
    // reads "3 of N are on", where N is status.size.
    val done = status.values.count { it }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (firstRun) "Welcome" else "Setup", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    if (!firstRun) IconButton(onClose) {
                        // The back button exists only outside the first-run welcome, so there
                        // onClose is reached only through the bottom button.
                        Icon(Icons.Filled.ArrowBack, "Back", tint = Teal)
                    }
                },
            )
        },
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The first run adds an intro block above the checklist.
            if (firstRun) {
                Text("\uD83E\uDD2D", fontSize = 56.sp)
                GradientTitle("Quantum Quiet", Modifier, 32)
                Text(
                    "Silence everything, or just the apps and people you choose, for a set time. Sound comes back by itself.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // The count always covers every Perm entry, including any whose card is not drawn.
            Text(
                "Switch on what you plan to use. $done of ${status.size} are on. You can come back any time from More \u203a Setup.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            SectionLabel("To silence everything")
            // Comparing with true treats a missing key the same as not granted.
            PermCard(Perm.DND, status[Perm.DND] == true) { fix(Perm.DND) }

            SectionLabel("To silence chosen apps")
            PermCard(Perm.LISTENER, status[Perm.LISTENER] == true) { fix(Perm.LISTENER) }
            // Help for when Android locks the notification-access switch for apps
            // installed from a file.
            if (status[Perm.LISTENER] != true) {
                // This help card stays only while notification access is off, and it disappears
                // once a rebuild reports it granted.
                QuietCard {
                    Text("Switch greyed out?", fontWeight = FontWeight.Bold)
                    Text(
                        "When an app is installed from a file instead of the Play Store, Android locks this switch. Open App info, tap ⋮ at the top right, choose \"Allow restricted settings\", then come back and try again.",
                        modifier = Modifier.padding(vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Nothing here bumps localTick, so the change shows only when resumeTick
                    // changes.
                    OutlinedButton({ Perms.open(ctx, Perms.appInfoIntent(ctx)) }) {
                        Text("Open App info")
                    }
                }
            }

            SectionLabel("To silence chosen contacts")
            // The call-screening card is hidden when it is unavailable, but the contacts card is
            // always drawn.
            if (Perms.callScreeningAvailable(ctx))
                PermCard(Perm.CALLS, status[Perm.CALLS] == true) { fix(Perm.CALLS) }
            PermCard(Perm.CONTACTS, status[Perm.CONTACTS] == true) { fix(Perm.CONTACTS) }
            Text(
                "Holding a contact's texts also uses Notification access, above.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            SectionLabel("Nice to have")
            PermCard(Perm.NOTIFY, status[Perm.NOTIFY] == true) { fix(Perm.NOTIFY) }
            PermCard(Perm.EXACT, status[Perm.EXACT] == true) { fix(Perm.EXACT) }

            // This calls the same onClose as the back arrow.
            GradientButton(if (firstRun) "Let's go" else "Done", onClick = onClose)
            Text(
                "Private by design: Quantum Quiet has no internet permission. Nothing it sees ever leaves your phone.",
                modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Draws one permission row with a badge, the Perm's title and why text, and either a check icon or
 * a fix button.
 */
@Composable
private fun PermCard(p: Perm, on: Boolean, onFix: () -> Unit) {
    QuietCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge colour follows the granted state: Teal when on, Pink when off.
            EmojiBadge(p.emoji, if (on) Teal else Pink)
            Column(
                Modifier.weight(1f).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(p.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(p.why, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            // A granted row shows no button, so fix is reachable only for permissions that are
            // still off.
            if (on) Icon(Icons.Filled.CheckCircle, "On", Modifier.size(30.dp), tint = Teal)
            else Button(onClick = onFix) { Text("Turn on") }
        }
    }
}

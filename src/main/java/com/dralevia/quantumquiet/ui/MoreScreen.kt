/*
 * Builds two Compose screens from one AppData snapshot: an insights view of quiet-time totals and
 * recent periods, and a settings screen covering theme, break-through rules, quiet behavior,
 * backup and app info. Neither screen changes the data it is given; every change goes through
 * Repo.update, either directly or through setSettings. Save stores the chosen backup name, builds
 * a cleaned file name and opens a create-document picker whose result writes Repo.exportJson. Open
 * reads the picked file, checks it with Repo.peekBackup and keeps it in pendingRestore until a
 * confirmation dialog calls Repo.restore.
 */
package com.dralevia.quantumquiet.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevia.quantumquiet.data.AppData
import com.dralevia.quantumquiet.data.BackupInfo
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.data.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val COMPANY = "Example Software Co."
const val DEVELOPER = "Alex Example"
const val SUPPORT_EMAIL = "support@examplesoftware.example"
const val WEBSITE = "https://examplesoftware.example/quantumquiet/"
const val TIP_JAR_URL = "https://cash.app/\$ExampleTips"

/**
 * Hands the URL to whichever app handles ACTION_VIEW for it, such as a browser for web links or a
 * mail app for mailto links.
 */
private fun openUrl(ctx: Context, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the Context is not an Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        // startActivity throws when no installed app can handle the intent; the user gets a toast
        // instead of a crash.
        toast(ctx, "No app can open $url")
    }
}

/**
 * Replaces only the settings part of AppData, leaving history, totals and other fields as they
 * are. The change is applied to the settings passed into the update lambda, not to a snapshot
 * captured by the caller.
 */
private fun setSettings(change: (Settings) -> Settings) = Repo.update { it.copy(settings = change(it.settings)) }

/**
 * Read-only view of the totals and history in data; its only write is the confirmed Clear, which
 * resets both through Repo.update.
 */
@Composable
fun InsightsScreen(data: AppData) {
    val ctx = LocalContext.current
    // Controls the clear-history dialog; it is remembered across recompositions but not saved, so
    // it resets if the screen leaves composition.
    var confirmClear by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { GradientTitle("Your privacy ledger") }
        item { // big stat
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both tiles use weight(1f), so each takes half the row width whatever the length
                // of its value.
                StatTile("🕊️", fmtTotal(data.totalMs), "of quiet", Modifier.weight(1f))
                StatTile("🤫", "${data.totalSessions}", "sessions", Modifier.weight(1f))
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                StatTile("🔔", "${data.totalHeld}", "notifications held", Modifier.weight(1f))
                StatTile("📞", "${data.totalCalls}", "calls silenced", Modifier.weight(1f))
            }
        }
        item { Text("Recent quiet periods", fontWeight = FontWeight.Medium) }
        // When the history is empty, this placeholder replaces the list and the Clear button is
        // hidden.
        if (data.history.isEmpty()) item { Text("Your quiet periods will appear here.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Shows at most the first 30 entries of history, in the order they are stored.
        items(data.history.take(30)) { s ->
            Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainer) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(s.emoji, fontSize = 20.sp)
                    Column(Modifier.weight(1f)) {
                        // The title uses endAt. The line below turns endAt - startAt into whole
                        // minutes by integer division before fmtDuration formats it: 5,400,000 ms
                        // gives 90, and any period under 60,000 ms gives 0.
                        Text(fmtDay(ctx, s.endAt), fontWeight = FontWeight.Medium)
                        // A period of kind "all" is Full Quiet; any other kind is Focus.
                        Text("${fmtDuration(((s.endAt - s.startAt) / 60_000L).toInt())} · ${if (s.kind == "all") "Full Quiet" else "Focus"} · ${s.label}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // A badge appears only when its count is above zero, so a period with nothing
                    // held or silenced shows no badges.
                    Column(horizontalAlignment = Alignment.End) {
                        if (s.held > 0) Text("🔔 ${s.held}")
                        if (s.calls > 0) Text("📞 ${s.calls}")
                    }
                }
            }
        }
        // Clearing is offered only when there is something to clear.
        if (data.history.isNotEmpty()) item {
            TextButton(onClick = { confirmClear = true }) { Text("Clear history") }
        }
    }
    // Confirming empties history and sets the four totals to zero in one update; copy keeps
    // groups, schedules and settings, as the dialog text says.
    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        title = { Text("Clear quiet history?") },
        text = { Text("Your quiet periods and totals will be removed. Groups, schedules and settings are kept.") },
        confirmButton = { TextButton(onClick = { Repo.update { it.copy(history = emptyList(), totalMs = 0L, totalSessions = 0, totalHeld = 0, totalCalls = 0) }; confirmClear = false }) { Text("Clear") } },
        dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
    )
}
/**
 * Stat card with the emoji on top, the value in the gradient title style at size 26 and a small
 * muted label below; the caller passes the weight modifier.
 */
@Composable
private fun StatTile(emoji: String, value: String, label: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.padding(16.dp)) {
            Text(emoji, fontSize = 24.sp)
            GradientTitle(value, fontSize = 26)
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Settings screen. Settings toggles write at once through setSettings. Backup and restore go
 * through the two document launchers and the pendingRestore dialog. onSetup is called from the
 * Setup row.
 */
@Composable
fun MoreScreen(data: AppData, onSetup: () -> Unit) {
    val ctx = LocalContext.current
    val s = data.settings
    var about by remember { mutableStateOf(false) }
    // Editable copy of the saved backup name. It is seeded once from settings, so a later change
    // to settings does not reach this field unless it is copied back, as the restore dialog does.
    var backupName by remember { mutableStateOf(s.backupName) }
    // Holds the raw file text with its parsed summary; non-null means the restore confirmation is
    // showing.
    var pendingRestore by remember { mutableStateOf<Pair<String, BackupInfo>?>(null) }

    // Writes the exported backup JSON to the file the user picked.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult else try {
            // Export happens only after the user picks a location. It uses the name typed at that
            // moment, trimmed, or "Backup" if it is blank.
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(Repo.exportJson(backupName.trim().ifEmpty { "Backup" }).toByteArray()) }
            toast(ctx, "Backup saved")
        } catch (_: Exception) { toast(ctx, "Could not save the backup there") }
    }
    // Accepts any picked file; Repo.peekBackup decides whether it is a backup.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult else try {
            // A null input stream becomes an empty string, which is then passed to peekBackup.
            val text = ctx.contentResolver.openInputStream(uri)?.use { String(it.readBytes()) } ?: ""
            val info = Repo.peekBackup(text)
            // Nothing is restored here; keeping the text lets the user see the summary and confirm
            // first.
            if (info == null) toast(ctx, "That file is not a Quantum Quiet backup")
            else pendingRestore = text to info
        } catch (_: Exception) { toast(ctx, "Could not read that file") }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GradientTitle("More")

        SectionLabel("Appearance")
        QuietCard {
            ChipRow {
                // Each chip selects when theme equals its string; a stored theme other than these
                // three leaves no chip selected.
                FilterChip(selected = s.theme == "system", onClick = { setSettings { it.copy(theme = "system") } }, label = { Text("System") })
                FilterChip(selected = s.theme == "light", onClick = { setSettings { it.copy(theme = "light") } }, label = { Text("Light") })
                FilterChip(selected = s.theme == "dark", onClick = { setSettings { it.copy(theme = "dark") } }, label = { Text("Dark") })
            }
        }

        SectionLabel("Break-through")
        QuietCard {
            // Each switch stores one boolean through setSettings and shows the stored value on the
            // next composition.
            SwitchRow("Repeat callers ring through", "If a quieted contact calls twice within 3 minutes, the second call rings. For real emergencies.", s.repeatCaller) { v -> setSettings { it.copy(repeatCaller = v) } }
            SwitchRow("Urgent words get through", "A notification containing one of your words is not held.", s.keywordBreak) { v -> setSettings { it.copy(keywordBreak = v) } }
            // The word list is visible only while keyword break-through is on, and input is cut to
            // 200 characters.
            if (s.keywordBreak) OutlinedTextField(
                value = s.keywords, onValueChange = { v -> setSettings { it.copy(keywords = v.take(200)) } },
                label = { Text("Words (separated by commas)") },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }

        SectionLabel("Quiet behavior")
        QuietCard {
            SwitchRow("Hold contact messages from every app", "On: texts, WhatsApp, Messenger and other chat apps. Off: only your SMS app.", s.textsAllApps) { v -> setSettings { it.copy(textsAllApps = v) } }
            SwitchRow("Summary when quiet ends", "A silent note with how long it was quiet and what was held.", s.endSummary) { v -> setSettings { it.copy(endSummary = v) } }
            Text("Tip: add the Quantum Quiet tile to Quick Settings (swipe down twice, tap the pencil) for one-tap quiet.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
        }

        SectionLabel("Backup and restore")
        QuietCard {
            Text(
                "Saves your groups, schedules, settings and insights to a file. " +
                    "Choose phone storage, or a cloud drive such as Google Drive or OneDrive, " +
                    "in the next screen.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Input is cut to 40 characters and stays local until Save stores it in settings.
            OutlinedTextField(
                value = backupName, onValueChange = { backupName = it.take(40) }, singleLine = true,
                label = { Text("Backup name") },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Turns the name into a file name: characters outside letters, digits, space,
                // underscore and hyphen are removed, the ends are trimmed, and spaces become
                // hyphens. "My Backup #1!" becomes "My-Backup-1", giving QuantumQuiet_My-Backup-1_
                // plus a yyyy-MM-dd stamp in US locale and .json. A name made only of removed
                // characters falls back to "Backup".
                Button(modifier = Modifier.weight(1f), onClick = {
                    val name = backupName.trim().ifEmpty { "Backup" }
                    setSettings { it.copy(backupName = name) }
                    val safe = name.replace(Regex("[^A-Za-z0-9 _-]"), "").trim().replace(' ', '-').ifEmpty { "Backup" }
                    val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    try { saveLauncher.launch("QuantumQuiet_${safe}_$stamp.json") }
                    catch (_: Exception) { toast(ctx, "No file picker found on this device") }
                }) { Text("Save") }
                OutlinedButton(modifier = Modifier.weight(1f), onClick = {
                    try {
                        openLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream", "*/*"))
                    } catch (_: Exception) { toast(ctx, "No file picker found on this device") }
                }) { Text("Open") }
            }
        }

        SectionLabel("App")
        QuietCard {
            // Setup only calls onSetup; the caller decides where it leads.
            LinkRow("🛠️", "Setup", "Switch the app's accesses on or off", onSetup)
            HorizontalDivider()
            LinkRow("💜", "Tip Jar", "Enjoying the quiet? Leave a tip with Cash App") { openUrl(ctx, TIP_JAR_URL) }
            HorizontalDivider()
            LinkRow("ℹ️", "About", "Version 1.4.0 · $COMPANY") { about = true }
        }
        Spacer(Modifier.height(8.dp))
    }

    // The About dialog closes by resetting the about flag.
    if (about) AboutDialog { about = false }
    // Summarises the picked backup. A createdAt of zero or less is shown as "earlier" instead of a
    // date. On success backupName is reloaded from the restored settings, because its remembered
    // state would otherwise keep the old name. The dialog closes whether the restore works or not.
    pendingRestore?.let { (text, info) ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            title = { Text("Restore \"${info.name}\"?") },
            text = { Text("Saved ${if (info.createdAt > 0) fmtDay(ctx, info.createdAt) else "earlier"} with " +
                "${info.groups} groups and ${info.schedules} schedules.\n\n" +
                "This replaces your current groups, schedules, settings and insights.") },
            confirmButton = { TextButton(onClick = {
                val ok = Repo.restore(text)
                toast(ctx, if (ok) "Restored \"${info.name}\"" else "Could not restore that backup")
                if (ok) backupName = Repo.data.value.settings.backupName
                pendingRestore = null
            }) { Text("Restore") } },
            dismissButton = { TextButton(onClick = { pendingRestore = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Full-width clickable row with an emoji, a title and subtitle that take the remaining width, and
 * a trailing arrow.
 */
@Composable
private fun LinkRow(emoji: String, title: String, subtitle: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 22.sp)
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Fixed app details; the email and website rows, and the tip button, open outside apps through
 * openUrl.
 */
@Composable
private fun AboutDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🤫\nQuantum Quiet", textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Silence everything, or only chosen apps and people, for a set time. Sound returns on its own.", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp))
                AboutRow("Version", "1.4.0 (5)")
                AboutRow("Company", COMPANY)
                AboutRow("Developer", DEVELOPER)
                // Uri.encode percent-encodes the subject, turning the space into %20 so the mailto
                // link stays valid.
                AboutRow("Email", SUPPORT_EMAIL) { openUrl(ctx, "mailto:$SUPPORT_EMAIL?subject=${Uri.encode("Quantum Quiet")}") }
                AboutRow("Website", "examplesoftware.example/quantumquiet/") { openUrl(ctx, WEBSITE) }
                AboutRow("Works on", "Android 10 and newer")
                AboutRow("Privacy", "No internet access. Nothing leaves this phone.")
                // The year is formatted from the current date on each composition.
                Text("© ${SimpleDateFormat("yyyy", Locale.US).format(Date())} $COMPANY", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = { TextButton(onClick = { openUrl(ctx, TIP_JAR_URL) }) { Text("💜 Tip Jar") } },
    )
}

/**
 * Label and value row; it is clickable only when onClick is given.
 */
@Composable
private fun AboutRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    // The clickable modifier comes before the padding, so the whole padded row responds to a tap.
    Row(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        // The fixed 88dp label width keeps every value in the dialog starting at the same x
        // position.
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(88.dp))
        // Clickable values use the primary color to mark them as links, and the others use
        // onSurface.
        Text(value, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f), color = if (onClick != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
    }
}

/*
 * Lists quiet groups and edits one of them. GroupsScreen shows a warning card while notification
 * access is missing, then one tappable card per stored group, then a button that passes a fresh
 * QuietGroup to the same editor callback. GroupEditor copies the group's fields into local state
 * and writes nothing back until Save. Save goes through Repo.update, appending the group when
 * isNew is true and otherwise replacing the entry with the same id. Delete removes the group by id
 * after a confirmation dialog. Both screens reuse the shared pickers and widgets.
 */
package com.dralevia.quantumquiet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevia.quantumquiet.data.AppData
import com.dralevia.quantumquiet.data.QuietGroup
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.quiet.Perm
import com.dralevia.quantumquiet.quiet.Perms

/**
 * These are the emoji offered as chips. If a group's emoji is not in this list, no chip shows as
 * selected, but the emoji is kept on save.
 */
private val EMOJIS = listOf("💼", "💬", "🎮", "📰", "👨‍👩‍👧", "🏠", "📚", "🏃", "🎵", "🌙")

/** What a group holds, in one line. */
fun groupSummary(g: QuietGroup): String = listOf(
    if (g.apps.size == 1) "1 app" else "${g.apps.size} apps",
    if (g.contacts.size == 1) "1 person" else "${g.contacts.size} people",
    when {
        // The combined case is checked first, so a group that silences both gets one phrase
        // instead of only the first match.
        g.silenceCalls && g.silenceTexts -> "calls and texts silenced"
        g.silenceCalls -> "calls silenced"
        g.silenceTexts -> "texts silenced"
        else -> "calls and texts ring"
    },
).joinToString(" · ")

@Composable
fun GroupsScreen(data: AppData, onEditGroup: (QuietGroup) -> Unit, onOpenSetup: () -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GradientTitle("Groups")
        Text("A group quiets its apps and people together, with one tap.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // Groups hold notifications, which needs notification access.
        if (!Perms.has(ctx, Perm.LISTENER)) QuietCard {
            Text("Groups hold notifications, which needs ${Perm.LISTENER.title}.", style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onOpenSetup) { Text("Open Setup") }
        }
        data.groups.forEach { g ->
            QuietCard {
                // The whole row is the tap target and passes the group as it is in the current
                // data. A blank name is shown as "Group" but is stored as it is.
                Row(Modifier.fillMaxWidth().clickable { onEditGroup(g) }, verticalAlignment = Alignment.CenterVertically) {
                    EmojiBadge(g.emoji, groupColor(g.color))
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(g.name.ifBlank { "Group" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text(groupSummary(g), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The editor receives a QuietGroup built from its defaults. GroupEditor's save appends it
        // only when its caller marks it as new.
        GradientButton("New group") { onEditGroup(QuietGroup()) }
    }
}

/**
 * Edits a working copy of group. isNew chooses between appending and replacing on save, and it
 * also hides Delete for a new group.
 */
@Composable
fun GroupEditor(group: QuietGroup, isNew: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // These copies are taken once. Back and Cancel discard them, and a different group argument is
    // not picked up while this editor stays composed.
    var name by remember { mutableStateOf(group.name) }
    var emoji by remember { mutableStateOf(group.emoji) }
    var color by remember { mutableStateOf(group.color) }
    var apps by remember { mutableStateOf(group.apps.toSet()) }
    // People are keyed by contactKey, so the checked state and toggling match even for contacts
    // without a lookup key. Two contacts with the same key merge into one entry.
    var people by remember { mutableStateOf(group.contacts.associateBy { contactKey(it) }) }
    var calls by remember { mutableStateOf(group.silenceCalls) }
    var texts by remember { mutableStateOf(group.silenceTexts) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The key never changes, so installed apps are read once while the editor is shown.
    val installed by rememberApps(Unit)
    // The permission is checked on each recomposition. Because rememberContacts is keyed on this
    // Boolean, the contact list reloads when access is turned on or off.
    val hasContacts = Perms.has(ctx, Perm.CONTACTS)
    val contacts by rememberContacts(hasContacts)

    fun save() {
        // The name is trimmed only here, so the field can hold trailing spaces while the user
        // types. copy keeps the group's id, which the replacing branch below matches on.
        val g = group.copy(name = name.trim(), emoji = emoji, color = color, apps = apps.toList(),
            contacts = people.values.toList(), silenceCalls = calls, silenceTexts = texts)
        // When editing, the group keeps its place in the list. If no stored group has this id any
        // more, map changes nothing and the edit is not written.
        Repo.update { d -> d.copy(groups = if (isNew) d.groups + g else d.groups.map { if (it.id == g.id) g else it }) }
        onClose()
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(if (isNew) "New group" else "Edit group", fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Teal) } },
        )
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // take(40) cuts pasted text as well as typed text, so the stored name is never longer
            // than 40 characters.
            OutlinedTextField(name, { name = it.take(40) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Name") })
            SectionLabel("Emoji")
            ChipRow {
                EMOJIS.forEach { e -> FilterChip(selected = e == emoji, onClick = { emoji = e }, label = { Text(e, fontSize = 18.sp) }) }
            }
            SectionLabel("Colour")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // color holds an index into GroupColors rather than a colour value. The circle at
                // that index gets an outline in the onSurface colour.
                GroupColors.forEachIndexed { i, c ->
                    Box(Modifier.size(36.dp).clip(CircleShape).background(c)
                        .then(if (i == color) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                        .semantics { contentDescription = "Colour ${i + 1}" }
                        .clickable { color = i })
                }
            }
            SectionLabel("Calls and texts")
            QuietCard {
                SwitchRow("Silence calls", "Calls from these people don't ring.", calls) { calls = it }
                SwitchRow("Silence texts", "Messages from these people are held.", texts) { texts = it }
            }
            SectionLabel("Apps")
            // Tapping a package that is already picked removes it, and tapping any other package
            // adds it.
            AppPicker(installed, apps) { p -> apps = if (p in apps) apps - p else apps + p }
            SectionLabel("People")
            // Without contacts access, the people already in the group stay in state and are saved
            // unchanged, but they cannot be edited here.
            if (!hasContacts) Text("Turn on Contacts in Setup to pick people.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // People already in the group stay listed even when the address book no longer has them.
            else ContactPicker(contacts?.let { list -> list + group.contacts.filter { c -> list.none { contactKey(it) == contactKey(c) } } }, people.keys) { c ->
                val k = contactKey(c)
                // The same key removes the person, and a new key stores the ContactRef under it.
                people = if (k in people) people - k else people + (k to c)
            }
            GradientButton("Save") { save() }
            OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
            // Delete is offered only for a group that already exists.
            if (!isNew) TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Delete group", color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // The dialog sits outside the Scaffold, so it covers the whole editor. Confirming removes the
    // group by id straight from Repo, drops any unsaved edits and closes the editor, and the title
    // shows the stored name rather than the edited one.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text("Delete \"${group.name}\"?") },
        text = { Text("The group is removed. Its schedules will no longer start.") },
        confirmButton = {
            TextButton(onClick = {
                Repo.update { d -> d.copy(groups = d.groups.filter { it.id != group.id }) }
                confirmDelete = false
                onClose()
            }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
    )
}

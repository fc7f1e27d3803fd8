/*
 * Loads the installed launcher apps and the address-book contacts in the background, and shows
 * them as checkbox lists. The remember functions return State that is null until DeviceLookup
 * finishes on the IO dispatcher, and they reload when their key changes. Each picker shows a
 * loading line for null, a notice for an empty list, and otherwise one row per item, checked from
 * the caller's picked set. Toggling is reported to the caller, which owns the selection.
 */
package com.dralevia.quantumquiet.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dralevia.quantumquiet.data.ContactRef
import com.dralevia.quantumquiet.quiet.AppEntry
import com.dralevia.quantumquiet.quiet.DeviceLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The launcher apps, read off the main thread, again whenever [key] changes; null while loading. */
@Composable
fun rememberApps(key: Any): State<List<AppEntry>?> {
    val ctx = LocalContext.current
    // produceState restarts its block when key changes. The previous list stays shown until the
    // new one is assigned.
    return produceState<List<AppEntry>?>(null, key) { value = withContext(Dispatchers.IO) { DeviceLookup.launchableApps(ctx) } }
}

/** The address book's people, read off the main thread, again whenever [key] changes. */
@Composable
fun rememberContacts(key: Any): State<List<ContactRef>?> {
    val ctx = LocalContext.current
    return produceState<List<ContactRef>?>(null, key) { value = withContext(Dispatchers.IO) { DeviceLookup.contacts(ctx) } }
}

/**
 * A contact without a lookup key falls back to its name, so two such people with the same name
 * share one key.
 */
fun contactKey(c: ContactRef) = c.lookupKey.ifEmpty { c.name }

@Composable
private fun PickRow(checked: Boolean, onToggle: () -> Unit, icon: @Composable () -> Unit, label: String) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The Checkbox ignores its new value and calls onToggle, so the checked state comes only
        // from the caller's set.
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        icon()
        Text(label, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyLarge)
    }
}

/** A multi-select list of apps by package name. */
@Composable
fun AppPicker(apps: List<AppEntry>?, picked: Set<String>, onToggle: (String) -> Unit) {
    QuietCard {
        when {
            apps == null -> Text("Loading apps…")
            apps.isEmpty() -> Text("No apps found.")
            else -> apps.forEach { a ->
                PickRow(a.pkg in picked, { onToggle(a.pkg) }, { AppIcon(a.label, a.pkg, 36.dp) }, a.label)
            }
        }
    }
}

/** A multi-select list of people, keyed by [contactKey]. */
@Composable
fun ContactPicker(contacts: List<ContactRef>?, picked: Set<String>, onToggle: (ContactRef) -> Unit) {
    QuietCard {
        when {
            contacts == null -> Text("Loading contacts…")
            // The message assumes the contact list holds only people with a phone number.
            contacts.isEmpty() -> Text("No contacts with a phone number.")
            else -> contacts.forEach { c ->
                PickRow(contactKey(c) in picked, { onToggle(c) }, { LetterAvatar(c.name, 36.dp) }, c.name)
            }
        }
    }
}

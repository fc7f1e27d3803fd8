/*
 * Shared visual pieces for the screens. Cards and rows take their spacing and colours from the
 * Material theme, and gradient text and buttons are painted with BrandBrush. The time dialog
 * reports minutes after midnight. The date-time dialog converts local epoch millis to the date
 * picker's UTC midnights and back, so the chosen calendar day is kept in the device time zone.
 * Callers own all state, and these pieces only render it and report events.
 */
package com.dralevia.quantumquiet.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.TimeZone

/**
 * This returns Unit, which lets callers write return toast(...) inside a function that returns
 * Unit.
 */
fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

object QShapes {
    // One shared shape keeps avatar corners the same everywhere.
    val Avatar = RoundedCornerShape(12.dp)
}

/** A bold title painted with the brand gradient. */
@Composable
fun GradientTitle(text: String, modifier: Modifier = Modifier, fontSize: Int = 28) {
    // The colour comes from the brush in the TextStyle. fontSize is in sp and is 28 unless given.
    Text(text, modifier, style = TextStyle(brush = BrandBrush, fontSize = fontSize.sp, fontWeight = FontWeight.ExtraBold))
}

@Composable
fun SectionLabel(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 4.dp))
}

@Composable
fun QuietCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        // The content lambda runs inside this padded Column, which is why it receives ColumnScope.
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** Chips that wrap onto more lines when they don't fit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipRow(content: @Composable RowScope.() -> Unit) {
    // Only horizontal spacing is set, so lines that wrap sit directly under each other.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

@Composable
fun SwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
fun GradientButton(text: String, onClick: () -> Unit) {
    // Role.Button gives this clickable Box button semantics for accessibility services.
    Box(
        Modifier.fillMaxWidth().clip(CircleShape).background(BrandBrush)
            .clickable(role = Role.Button, onClick = onClick).padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun EmojiBadge(emoji: String, color: Color) {
    // The group colour at 20% alpha tints the circle, while the emoji stays fully opaque.
    Box(Modifier.size(44.dp).clip(CircleShape).background(color.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = 22.sp)
    }
}

/** The first letter of [label] on a colour picked from it. */
@Composable
fun LetterAvatar(label: String, size: Dp, modifier: Modifier = Modifier) {
    // The colour comes from groupColor applied to label.hashCode(), which is the same number for
    // the same text. A blank label shows no letter because trim().take(1) is empty.
    Box(modifier.size(size).clip(QShapes.Avatar).background(groupColor(label.hashCode())), contentAlignment = Alignment.Center) {
        // The letter is 45% of the box size, so 36 dp gives about 16.2 sp.
        Text(label.trim().take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.45f).sp)
    }
}

/** Picks a time of day; gives minutes after midnight. */
@Composable
fun ClockTimeDialog(title: String, startMinute: Int, onConfirm: (Int) -> Unit, onDismiss: () -> Unit) {
    // For example, 1350 opens at 22:30, and confirming reports hour * 60 + minute.
    val state = rememberTimePickerState(startMinute / 60, startMinute % 60)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { TimeInput(state) },
        confirmButton = { TextButton(onClick = { onConfirm(state.hour * 60 + state.minute) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Picks a day and a time of day; gives epoch millis in the default time zone. */
@Composable
fun DateTimeDialog(title: String, initial: Long, onConfirm: (Long) -> Unit, onDismiss: () -> Unit) {
    // initial is read in the default time zone to get the local calendar day and time of day.
    val local = Calendar.getInstance().apply { timeInMillis = initial }
    // The date picker works on UTC midnights.
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // clear() zeroes every field before the date is set, so utc becomes that day's UTC
        // midnight. For example, 23:30 local on 5 March becomes 5 March 00:00 UTC, whatever the
        // offset.
        clear(); set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
    }
    // The picker opens in text-input mode on the initial day.
    val date = rememberDatePickerState(utc.timeInMillis, initialDisplayMode = DisplayMode.Input)
    val time = rememberTimePickerState(local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE))
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = date.selectedDateMillis ?: utc.timeInMillis }
                onConfirm(Calendar.getInstance().apply {
                    // The year, month and day of the picked UTC day are set again in the default
                    // time zone with the chosen hour and minute, and seconds stay zero. With no
                    // selection, the initial day is kept.
                    clear()
                    set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), time.hour, time.minute)
                }.timeInMillis)
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Setting the headline to null and hiding the mode toggle leaves only the date entry
            // and the time row below it.
            DatePicker(date, title = { Text(title, Modifier.padding(start = 24.dp, top = 16.dp)) }, headline = null, showModeToggle = false)
            TimeInput(time)
        }
    }
}

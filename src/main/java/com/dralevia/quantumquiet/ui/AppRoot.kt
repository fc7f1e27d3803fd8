/*
 * Builds the app's top-level screen: a five-tab bottom navigation scaffold, plus two full-screen
 * overlays (the group editor and the setup screen) that replace it while open. A once-per-second
 * clock feeds the Home screen and triggers a foreground check of whether the quiet engine needs a
 * sweep. The selected tab is saved across configuration changes, while the edited group and the
 * setup flag live only in remembered state. Back presses unwind in a fixed order: the editor
 * first, then setup, then any tab back to Home.
 */
package com.dralevia.quantumquiet.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dralevia.quantumquiet.data.AppData
import com.dralevia.quantumquiet.data.QuietGroup
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.quiet.QuietEngine
import kotlinx.coroutines.delay

/**
 * Tabs are plain ints so rememberSaveable can store the selection; the final else branch below
 * sends TAB_MORE and any other value to MoreScreen.
 */
private const val TAB_HOME = 0
private const val TAB_GROUPS = 1
private const val TAB_SCHEDULED = 2
private const val TAB_INSIGHTS = 3
private const val TAB_MORE = 4

@Composable
fun AppRoot(data: AppData, resumeTick: Int) {
    var tab by rememberSaveable { mutableIntStateOf(TAB_HOME) }
    var editing by remember { mutableStateOf<QuietGroup?>(null) }
    // Setup opens by itself when the user has not yet onboarded; the initial value is read only
    // when this state is first remembered.
    var showSetup by remember { mutableStateOf(!data.settings.onboarded) }

    // `now` ticks every second; whenever the engine reports a sweep is due,
    // the transition sweep is run from the foreground.
    val now by produceState(System.currentTimeMillis()) {
        // The loop has no exit of its own and stops when produceState's coroutine is cancelled as
        // AppRoot leaves composition.
        while (true) { value = System.currentTimeMillis(); delay(1_000) }
    }
    val context = LocalContext.current
    // Keyed on now, so the check reruns every tick; sweep is only called when needsSweep reports
    // one is due for the current time.
    LaunchedEffect(now) {
        if (QuietEngine.needsSweep(data, now)) {
            QuietEngine.sweep(context.applicationContext)
        }
    }

    // Hides setup and writes onboarded = true only when it is still false, so closing setup a
    // second time does not update the repository again.
    fun closeSetup() {
        showSetup = false
        if (!data.settings.onboarded) {
            Repo.update { it.copy(settings = it.settings.copy(onboarded = true)) }
        }
    }

    // Back is intercepted only when something besides the Home tab is showing; on Home with
    // nothing open, the system handles back itself.
    val subScreenOpen = editing != null || showSetup || tab != TAB_HOME
    BackHandler(enabled = subScreenOpen) {
        when {
            editing != null -> editing = null
            showSetup -> closeSetup()
            else -> tab = TAB_HOME
        }
    }

    val g = editing
    if (g != null) {
        // A group counts as new when its id is not yet in data.groups, which happens for a group
        // handed over by GroupsScreen before it is saved.
        val isNew = data.groups.none { it.id == g.id }
        GroupEditor(group = g, isNew = isNew, onClose = { editing = null })
        // Returning early replaces the whole scaffold, and because this check comes first, the
        // editor wins if setup is also flagged.
        return
    }
    if (showSetup) {
        SetupScreen(firstRun = !data.settings.onboarded, resumeTick = resumeTick,
            onClose = { closeSetup() })
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == TAB_HOME,
                    onClick = { tab = TAB_HOME },
                    icon = { Icon(Icons.Filled.Home, contentDescription = "Home") },
                    label = { Text("Home") }
                )
                NavigationBarItem(
                    selected = tab == TAB_GROUPS,
                    onClick = { tab = TAB_GROUPS },
                    icon = { Icon(Icons.Filled.Groups, contentDescription = "Groups") },
                    label = { Text("Groups") }
                )
                NavigationBarItem(
                    selected = tab == TAB_SCHEDULED,
                    onClick = { tab = TAB_SCHEDULED },
                    icon = { Icon(Icons.Outlined.CalendarMonth, contentDescription = "Scheduled") },
                    label = { Text("Scheduled") }
                )
                NavigationBarItem(
                    selected = tab == TAB_INSIGHTS,
                    onClick = { tab = TAB_INSIGHTS },
                    icon = { Icon(Icons.Outlined.BarChart, contentDescription = "Insights") },
                    label = { Text("Insights") }
                )
                NavigationBarItem(
                    selected = tab == TAB_MORE,
                    onClick = { tab = TAB_MORE },
                    icon = { Icon(Icons.Outlined.Menu, contentDescription = "More") },
                    label = { Text("More") }
                )
            }
        }
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when (tab) {
                // Only Home receives the ticking now, and its callbacks switch tabs or open setup
                // rather than navigating anywhere else.
                TAB_HOME -> HomeScreen(
                    data = data,
                    now = now,
                    resumeTick = resumeTick,
                    onOpenSetup = { showSetup = true },
                    onOpenGroups = { tab = TAB_GROUPS },
                    onOpenScheduled = { tab = TAB_SCHEDULED }
                )
                TAB_GROUPS -> GroupsScreen(
                    data = data,
                    onEditGroup = { editing = it },
                    onOpenSetup = { showSetup = true }
                )
                TAB_SCHEDULED -> ScheduledScreen(
                    data = data,
                    onGoQuiet = { tab = TAB_HOME }
                )
                TAB_INSIGHTS -> InsightsScreen(data = data)
                else -> MoreScreen(data = data, onSetup = { showSetup = true })
            }
        }
    }
}

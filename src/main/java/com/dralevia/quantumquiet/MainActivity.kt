/*
 * Opens the shared store, creates the starter groups, then renders AppRoot from the store's data
 * flow inside QuietTheme. The saved theme setting picks light or dark, and any other value follows
 * the system's dark mode. resumeTick is Compose state, so each onResume increment recomposes
 * AppRoot with a new value that screens can use as a key to re-read device state.
 */
package com.dralevia.quantumquiet

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.ui.AppRoot
import com.dralevia.quantumquiet.ui.QuietTheme
import com.dralevia.quantumquiet.ui.seedStarterGroups

/** The app's start: loads the data, makes the starter groups once and shows [AppRoot]. */
class MainActivity : ComponentActivity() {
    // Bumped on every resume, so screens re-read what may have changed in system settings.
    private var resumeTick by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Repo is set up before seedStarterGroups and before Repo.data is collected in setContent,
        // so every later read and write in this method goes to an initialised store.
        Repo.init(this)
        seedStarterGroups(this)
        setContent {
            val data by Repo.data.collectAsState()
            val dark = when (data.settings.theme) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }
            QuietTheme(dark) {
                Surface(Modifier.fillMaxSize()) { AppRoot(data, resumeTick) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume after onCreate already moves the tick from 0 to 1, and every return
        // from another app or from system settings moves it again.
        resumeTick++
    }
}

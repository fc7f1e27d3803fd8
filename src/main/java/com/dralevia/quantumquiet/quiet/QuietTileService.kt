/*
 * Quick-settings tile that toggles quiet mode. A tap ends all active sessions if any exist;
 * otherwise it starts an all-apps session, but only when DND permission is granted. The tile is
 * redrawn from the repository's sessions after each tap and whenever it starts listening.
 * Repo.init runs before every read of Repo.data.
 */
package com.dralevia.quantumquiet.quiet

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.dralevia.quantumquiet.data.Repo

/** Quick-settings tile for one-tap silence. */
class QuietTileService : TileService() {
    override fun onStartListening() = render()
    override fun onClick() {
        Repo.init(applicationContext)
        val s = Repo.data.value
        if (s.sessions.isNotEmpty()) {
            QuietEngine.endAll(applicationContext)
        } else if (Perms.has(applicationContext, Perm.DND)) {
            // The end time is now plus lastMinutes in milliseconds, so 30 minutes adds 1,800,000
            // ms; without the permission a tap only re-renders.
            QuietEngine.start(applicationContext, QuietEngine.sessionAll(s.settings.allLevel, System.currentTimeMillis() + s.settings.lastMinutes * 60_000L))
        }
        render()
    }

    private fun render() {
        // qsTile can be null when the tile is not bound, so nothing is drawn.
        val tile = qsTile ?: return
        Repo.init(applicationContext)
        val sessions = Repo.data.value.sessions
        tile.label = "Quantum Quiet"
        if (sessions.isEmpty()) {
            tile.state = Tile.STATE_INACTIVE
            tile.subtitle = if (Perms.has(applicationContext, Perm.DND)) "Tap for quiet" else "Open app to set up"
        } else {
            tile.state = Tile.STATE_ACTIVE
            // The earliest endAt among all sessions is shown, so sessions ending at 10:15 and
            // 11:00 show 10:15.
            val until = QuietEngine.untilText(this, sessions.minOf { it.endAt })
            tile.subtitle = "Until $until"
        }
        tile.updateTile()
    }
}

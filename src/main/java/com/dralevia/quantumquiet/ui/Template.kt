package com.dralevia.quantumquiet.ui

import android.content.Context
import com.dralevia.quantumquiet.data.QuietGroup
import com.dralevia.quantumquiet.data.Repo
import com.dralevia.quantumquiet.quiet.DeviceLookup

/** A starter template with an emoji, name, color and a set of preset category ids. */
private data class Template(val emoji: String, val name: String, val color: Int, val categories: Set<Int>)

private val STARTERS = listOf(
    Template("💼", "Work", 4, DeviceLookup.WORK),
    Template("💬", "Social", 0, DeviceLookup.SOCIAL),
    Template("🎮", "Games", 3, DeviceLookup.GAMES),
    Template("📰", "News", 5, DeviceLookup.NEWS),
)

/** Makes the starter groups, each with the installed apps of its categories, once ever. */
fun seedStarterGroups(ctx: Context) {
    if (Repo.data.value.settings.didSeed) return
    val groups = STARTERS.map { t ->
        QuietGroup(name = t.name, emoji = t.emoji, color = t.color, apps = DeviceLookup.appsInCategories(ctx, t.categories))
    }
    Repo.update { it.copy(groups = it.groups + groups, settings = it.settings.copy(didSeed = true)) }
}

/*
 * Reads the device for the rest of the app: launchable apps with their labels and icons, plus
 * phone contacts. App labels and icons are cached per package in two concurrent maps that persist
 * for the life of the process. launchableApps and appLabel both fill the label cache, so a label
 * loaded by a list query is reused later. icon fills the icon cache, and cachedIcon only reads it.
 * Contact numbers are grouped per contact and de-duplicated by their digits. Every lookup swallows
 * exceptions and falls back to an empty list, null or a derived label.
 */
package com.dralevia.quantumquiet.quiet

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.ContactsContract
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.dralevia.quantumquiet.data.ContactRef
import com.dralevia.quantumquiet.data.digitsOf
import java.util.concurrent.ConcurrentHashMap

/** Read-only lookups of launchable apps (labels and icons, cached) and contacts. */
object DeviceLookup {
    private val labels = ConcurrentHashMap<String, String>()
    private val icons = ConcurrentHashMap<String, ImageBitmap>()

    /**
     * The result leaves out this app itself and keeps one entry per package even when a package
     * has several launcher activities. It is sorted by label, ignoring case, and any exception
     * yields an empty list.
     */
    fun launchableApps(ctx: Context): List<AppEntry> {
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return try {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, 0)
                .mapNotNull { it.activityInfo }
                .filter { it.packageName != ctx.packageName }
                .distinctBy { it.packageName }
                .map { ai ->
                    val label = ai.applicationInfo.loadLabel(pm).toString()
                    // Labels are stored as a side effect, so appLabel can return them without
                    // going back to the package manager.
                    labels[ai.packageName] = label
                    AppEntry(ai.packageName, label, ai.applicationInfo.category)
                }
                .sortedBy { it.label.lowercase() }
        } catch (e: Exception) { emptyList() }
    }

    fun appLabel(ctx: Context, pkg: String): String {
        labels[pkg]?.let { return it }
        val l = try {
            val pm = ctx.packageManager
            pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString()
        } catch (e: Exception) {
            // If the package can't be resolved, the last dot segment is capitalised and used
            // instead, so "com.example.mail" becomes "Mail". This fallback is cached like a real
            // label.
            pkg.substringAfterLast('.').replaceFirstChar { c -> c.uppercase() }
        }
        labels[pkg] = l
        return l
    }

    /**
     * Never loads anything, so it returns null until icon has fetched that package.
     */
    fun cachedIcon(pkg: String): ImageBitmap? = icons[pkg]

    /** Icon, fetched once and cached. */
    fun icon(ctx: Context, pkg: String): ImageBitmap? {
        icons[pkg]?.let { return it }
        return try {
            // Icons are rendered at 96 by 96 pixels. A failed lookup is not cached, so it is
            // retried on the next call.
            val bmp = ctx.packageManager.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap()
            icons[pkg] = bmp
            bmp
        } catch (e: Exception) { null }
    }

    /** All launchable packages whose category is in [categories]. */
    fun appsInCategories(ctx: Context, categories: Set<Int>): List<String> =
        launchableApps(ctx).filter { it.category in categories }.map { it.pkg }

    /**
     * These single-category sets are meant to be passed to appsInCategories.
     */
    val WORK = setOf(ApplicationInfo.CATEGORY_PRODUCTIVITY)
    val SOCIAL = setOf(ApplicationInfo.CATEGORY_SOCIAL)
    val GAMES = setOf(ApplicationInfo.CATEGORY_GAME)
    val NEWS = setOf(ApplicationInfo.CATEGORY_NEWS)

    fun contacts(ctx: Context): List<ContactRef> {
        // lookup key groups the several number rows one contact can have
        val byKey = linkedMapOf<String, Pair<String, MutableList<String>>>()
        try {
            ctx.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                null, null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows that lack a key, a name or a number are skipped.
                    val key = c.getString(0) ?: continue
                    val name = c.getString(1) ?: continue
                    val number = c.getString(2) ?: continue
                    // Numbers whose digitsOf result has fewer than 3 characters are dropped.
                    if (digitsOf(number).length < 3) continue
                    // The contact keeps the first display name seen for its key. Numbers that
                    // share their digits, such as two formattings of the same number, are stored
                    // once.
                    val entry = byKey.getOrPut(key) { name to mutableListOf() }
                    if (entry.second.none { digitsOf(it) == digitsOf(number) }) entry.second += number
                }
            }
        } catch (e: Exception) {}
        // If the query throws partway through, the contacts collected so far are still returned,
        // in name order.
        return byKey.map { (key, v) -> ContactRef(v.first, v.second, key) }
    }
}

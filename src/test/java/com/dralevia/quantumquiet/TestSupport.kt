package com.dralevia.quantumquiet

import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dralevia.quantumquiet.data.AppData
import com.dralevia.quantumquiet.data.Repo
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Shared set-up for the tests: a fresh process's Repo, launcher apps, contacts, system access. */
object TestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Repo as a new process finds it: nothing loaded (the JSON file on disk stays). */
    fun newProcess() {
        Repo::class.java.getDeclaredField("file").apply { isAccessible = true }.set(null, null)
        @Suppress("UNCHECKED_CAST")
        (Repo::class.java.getDeclaredField("_data").apply { isAccessible = true }.get(null) as MutableStateFlow<AppData>).value = AppData()
    }

    /** A fresh Repo, onboarded and already seeded, unless told otherwise. */
    fun freshData(onboarded: Boolean = true, seeded: Boolean = true) {
        newProcess()
        Repo.init(app)
        Repo.update { it.copy(settings = it.settings.copy(onboarded = onboarded, didSeed = seeded)) }
    }

    fun grantDnd(on: Boolean = true) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(on)

    fun grantListener() = android.provider.Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        android.content.ComponentName(app, com.dralevia.quantumquiet.quiet.QuietListenerService::class.java).flattenToString())

    fun installApp(pkg: String, label: String, category: Int = ApplicationInfo.CATEGORY_UNDEFINED) {
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.category = category }
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
    }

    /** Rows of the phone table: lookup key, name, number. */
    fun contacts(vararg rows: Array<String>) {
        Contacts.rows = rows.toList()
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
    }

    class Contacts : ContentProvider() {
        companion object { var rows = listOf<Array<String>>() }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(p).apply { rows.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
        val node = onNodeWithText(text, substring)
        try { node.performScrollTo() } catch (_: AssertionError) { /* not in a scrolling list: the bottom bar, a dialog */ }
        node.performClick()
        waitForIdle()
    }

    /** Waits for text that appears once something loads off the main thread. */
    fun ComposeTestRule.waitFor(text: String) = waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Types into the n-th text field on screen (in a date dialog: date, then hour, then minute). */
    fun ComposeTestRule.type(n: Int, text: String) { onAllNodes(hasSetTextAction())[n].performTextReplacement(text); waitForIdle() }

    /** A time of day [daysAhead] days from today, in millis. */
    fun at(daysAhead: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, daysAhead); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun ComposeTestRule.shows(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        onNodeWithText(text, substring).assertExists()

    /** Runs the main looper's due work (broadcasts, posted tasks). */
    fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()
}

/*
 * Checks the Groups screen through the running activity: starter groups made on first launch,
 * creating and renaming a group, and deleting one with a confirm step. Each test resets stored
 * data, may install fake apps or contacts, launches, taps by visible text, and then asserts on
 * `Repo`'s stored groups.
 */
package com.dralevia.quantumquiet

import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.dralevia.quantumquiet.TestSupport.shows
import com.dralevia.quantumquiet.TestSupport.tap
import com.dralevia.quantumquiet.TestSupport.waitFor
import com.dralevia.quantumquiet.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Groups tab, its editor and the starter groups, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * An empty compose rule: the activity comes from `TestSupport.launch`, and the rule only finds
     * and taps nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each assertion reads the groups as stored at that moment.
     */
    private val groups get() = Repo.data.value.groups

    @Test
    fun starterGroupsHoldTheirCategoriesAppsAndAreMadeOnce() {
        // Unseeded data makes the first launch create the starter groups.
        TestSupport.freshData(seeded = false)
        TestSupport.installApp("com.example.docs", "Docs", ApplicationInfo.CATEGORY_PRODUCTIVITY)
        TestSupport.installApp("com.example.friends", "Friends", ApplicationInfo.CATEGORY_SOCIAL)
        TestSupport.launch().close()
        // The installed apps are filed by category: the productivity app goes to Work, the social
        // app to Social.
        assertEquals(listOf("Work", "Social", "Games", "News"), groups.map { it.name })
        assertEquals(listOf("com.example.docs"), groups[0].apps)
        assertEquals(listOf("com.example.friends"), groups[1].apps)

        // After a new process and a second launch there are still four groups, so the starters are
        // not made again.
        TestSupport.newProcess()
        TestSupport.launch()
        assertEquals(4, groups.size)
        rule.tap("Groups")
        // Work and Social each hold one app, so exactly two cards show this line.
        rule.onAllNodesWithText("1 app · 0 people · calls and texts silenced").assertCountEquals(2)
    }

    @Test
    fun newGroupIsSavedThenRenamedInPlace() {
        TestSupport.freshData()
        TestSupport.installApp("com.example.chat", "Chat")
        TestSupport.contacts(arrayOf("k1", "Ann", "5551234567"))
        TestSupport.launch()
        rule.tap("Groups"); rule.tap("New group")
        rule.onNodeWithText("Name").performTextReplacement("Family")
        // Waits until the contact "Ann" shows before tapping; tapping Chat and Ann adds both to
        // the group.
        rule.waitFor("Ann"); rule.tap("Chat"); rule.tap("Ann"); rule.tap("Save")
        val g = groups.single()
        assertEquals(listOf("Family"), groups.map { it.name })
        assertEquals(listOf("com.example.chat") to listOf("Ann"), g.apps to g.contacts.map { it.name })
        rule.shows("Family")

        rule.tap("Family")
        // The first editable node in the editor is taken as the name field.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Home")
        rule.tap("Save")
        // Same id with the new name: the group was changed in place, not added as a second one.
        assertEquals(listOf(g.id to "Home"), groups.map { it.id to it.name })
    }

    @Test
    fun deleteAsksFirstAndCancelKeepsTheGroup() {
        TestSupport.freshData()
        Repo.update { it.copy(groups = listOf(com.dralevia.quantumquiet.data.QuietGroup(name = "Family"))) }
        TestSupport.launch()
        rule.tap("Groups"); rule.tap("Family"); rule.tap("Delete group")
        rule.shows("Delete \"Family\"?")
        // Limited to the button inside the dialog so the click cannot land on another node with
        // that text.
        rule.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(1, groups.size)
        // Second try: this time the delete is confirmed.
        rule.tap("Delete group"); rule.tap("Delete")
        assertTrue(groups.isEmpty())
        rule.onNodeWithText("Family").assertDoesNotExist()
    }
}

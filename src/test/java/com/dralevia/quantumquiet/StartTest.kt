/*
 * Launches MainActivity as the launcher would, at a fixed phone size with native graphics, so real
 * pixels are drawn and can be saved as screenshots. The first test walks through the first run
 * from Welcome to Home, then simulates a new process and checks that a later launch opens straight
 * on Home. The second test checks that a Repo write survives when the in-memory state is dropped
 * and Repo.init reads the stored data back.
 */
package com.dralevia.quantumquiet

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.dralevia.quantumquiet.TestSupport.shows
import com.dralevia.quantumquiet.TestSupport.tap
import com.dralevia.quantumquiet.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start as the launcher makes it. Also the README's start command (a screenshot). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    /**
     * An empty rule launches no activity of its own, so a test can launch MainActivity twice on
     * either side of a simulated restart.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun screenshot(scenario: androidx.test.core.app.ActivityScenario<MainActivity>, name: String) {
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            // Files go under target/screenshots relative to the working directory, and mkdirs
            // creates that folder on the first run.
            val f = File(System.getProperty("user.dir"), "target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val colours = HashSet<Int>()
            // Sampling every 7th pixel on a 411dp xxhdpi screen (1233 px wide) takes 177 points
            // per row, and more than 10 distinct colours counts as a drawn screen.
            for (y in 0 until bmp.height step 7) for (x in 0 until bmp.width step 7) colours.add(bmp.getPixel(x, y))
            println("screenshot ${f.path} ${bmp.width}x${bmp.height}")
            assertTrue("screen looks blank", colours.size > 10)
        }
    }

    @Test
    fun firstRunShowsWelcomeThenHomeAndLaterLaunchesOpenOnHome() {
        // No freshData here, so the stored data is not marked onboarded and the first launch shows
        // Welcome.
        TestSupport.newProcess()
        val first = TestSupport.launch()
        rule.shows("Welcome")
        screenshot(first, "welcome")
        rule.tap("Let's go")
        assertTrue(Repo.data.value.settings.onboarded)
        listOf("Home", "Groups", "Scheduled", "Insights", "More").forEach { rule.shows(it) }
        screenshot(first, "home")
        first.close()

        // Only the in-memory Repo is cleared, so "Start quiet" appears only if onboarded was
        // written to disk and read back.
        TestSupport.newProcess()   // a later start reads the stored settings
        TestSupport.launch()
        rule.shows("Start quiet")
        rule.onNodeWithText("Welcome").assertDoesNotExist()
    }

    @Test
    fun dataWrittenThroughRepoSurvivesAProcessRestart() {
        TestSupport.freshData()
        Repo.update { it.copy(settings = it.settings.copy(keywords = "fire"), totalSessions = 3) }
        TestSupport.newProcess()
        // Repo.init reloads the file that was kept on disk, since newProcess cleared only the
        // in-memory data.
        Repo.init(TestSupport.app)
        assertEquals("fire", Repo.data.value.settings.keywords)
        assertEquals(3, Repo.data.value.totalSessions)
    }
}

/*
 * Launches MainActivity from scratch against the stub server to walk through whole start-up
 * journeys: a crash report on the next start, login after a server error, resuming a stored
 * session, and logging out. The empty compose rule follows whatever activity the test launches.
 * Each launch is closed by use before the next, so a second launch in one test acts as a fresh app
 * start that reads what the first left behind.
 */
package com.jalnenor.sync

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalnenor.sync.ui.MainActivity
import mediaserver.MediaServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, log in, resume a session and log out, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val server = MediaServerStub().start()
    private val app = ApplicationProvider.getApplicationContext<JalneNorApp>()

    @After fun tearDown() = server.stop()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun recordedCrashIsShownOnceOnTheNextStart() {
        // The app's uncaught-exception handler records the crash.
        Thread { throw IllegalStateException("boom in worker") }.apply { start(); join() }
        // Joining the thread first ensures the crash record exists before this launch reads it.
        launch().use {
            ui.waitForText("boom in worker")
            ui.onNodeWithText("OK").performClick()
        }
        // The second start shows the login form with no trace of the crash, so the report appears
        // only once.
        launch().use {
            ui.waitForText("Server URL")
            assertTrue(ui.onAllNodes(hasText("boom", substring = true)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun logInShowsTheServersErrorThenOpensHome() {
        launch().use {
            ui.logIn(server, password = "wrong")
            ui.waitForText("Invalid username or password")
            ui.logIn(server)
            ui.waitForDescription("clip.mp4")
        }
    }

    @Test
    fun storedSessionOpensHomeStraightAway() {
        launch().use {
            ui.logIn(server)
            ui.waitForDescription("clip.mp4")
        }
        // A fresh start after login goes straight to home without the form.
        launch().use { ui.waitForDescription("clip.mp4") }
    }

    @Test
    fun logoutReturnsToLoginAndForgetsTheSession() {
        launch().use { scenario ->
            ui.logIn(server)
            ui.waitForDescription("clip.mp4")
            ui.onNodeWithContentDescription("Menu").performClick()
            ui.onNodeWithText("Logout").performClick()
            ui.waitForText("Server URL")
            // Login is the only entry left: Back leaves the app.
            scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                assertTrue(it.isFinishing)
            }
        }
        // Logout removes the stored base URL from the app's shared preferences, and the next start
        // shows the login form.
        assertEquals(null, app.getSharedPreferences("jalnenor_prefs", 0).getString("base_url", null))
        launch().use { ui.waitForText("Server URL") }
    }
}

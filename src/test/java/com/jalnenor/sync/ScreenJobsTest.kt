/*
 * Runs whole screens inside MainActivity on a fixed 411 by 891 dp screen, logged in to a media
 * server stub: the viewer's paging and tag chips, folder navigation, the RabaDump picker, and
 * settings for theme and local cache. A second class launches MainActivity with a share intent for
 * a PNG and follows the upload through to the viewer. Tests reach home through the logIn helper
 * and then wait on text or content descriptions, because network and rendering work finish
 * asynchronously.
 */
package com.jalnenor.sync

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalnenor.sync.data.preferences.AppPreferences
import com.jalnenor.sync.ui.MainActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mediaserver.MediaServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Viewer, folders, RabaDump and settings through MainActivity, logged in to the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreenJobsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * Started when the instance is built and stopped in tearDown; JUnit builds a new instance per
     * test, so each test gets a fresh stub.
     */
    private val server = MediaServerStub().start()

    @After fun tearDown() = server.stop()

    /**
     * Waits for a home tile, so later steps can count on the first page being shown.
     */
    private fun home() {
        app.logIn(server)
        app.waitForDescription("party.gif")
    }

    @Test
    fun viewerOpensTappedItemSwipesToNextAndTagChipFiltersHome() {
        home()
        // party.gif is the second newest item, so the viewer opens at 2 of 13.
        app.onNodeWithContentDescription("party.gif").performClick()
        app.waitForText("2 / 13")
        // Swiping up moves one item forward.
        app.onRoot().performTouchInput { swipeUp() }
        app.waitForText("3 / 13")
        // A page dragged left gives way to the next item, one dragged right to the previous.
        app.onRoot().performTouchInput { swipeLeft() }
        app.waitForText("4 / 13")
        app.onRoot().performTouchInput { swipeRight() }
        app.waitForText("3 / 13")
        // Item 3 is dance.gif; tapping its #funny chip returns home filtered to that tag.
        app.onNodeWithText("dance.gif").assertExists()
        app.onNodeWithText("#funny").performClick()
        app.waitUntil(10_000) { app.shows("dance.gif") && !app.shows("party.gif") && !app.shows("picture_1.png") }
        app.onNodeWithText("GIF Wall Sync").assertDoesNotExist()
    }

    @Test
    fun foldersOpenSubfolderAndGoUp() {
        home()
        app.onNodeWithContentDescription("Folders").performClick()
        app.waitForText("Animals")
        app.onNodeWithText("Animals").performClick()
        app.waitForText("2 items · 0 folders")
        // Root lists every item; Animals holds picture_2 but not picture_3 (that one is in Cats).
        app.waitUntil(10_000) { app.shows("picture_2.png") && !app.shows("picture_3.png") }
        // Opening Cats swaps the grid to Cats' own content.
        app.onNodeWithText("Cats").performClick()
        app.waitUntil(10_000) { app.shows("picture_3.png") && !app.shows("picture_2.png") }
        // Back goes up one level to Animals, whose header shows again unchanged.
        app.onNodeWithContentDescription("Back").performClick()
        app.waitUntil(10_000) { app.shows("picture_2.png") && !app.shows("picture_3.png") }
        app.onNodeWithText("2 items · 0 folders").assertExists()
    }

    @Test
    fun rabaDumpFiltersAndSaves() {
        home()
        app.onNodeWithContentDescription("Raba Dump").performClick()
        // Lists 5 entries before any type filter; Images narrows them to 2.
        app.waitForText("Total: 5")
        app.onNodeWithText("Images").performClick()
        app.waitForText("Total: 2")
        app.onNodeWithContentDescription("media_1.png").performClick()
        app.onNodeWithText("Save").performClick()
        app.waitForText("Saved: media_1.png")
        // Saving the chosen entry adds it to the server's items.
        assertTrue(server.items.values.any { it.name == "media_1.png" })
    }

    /** Whether the screen's background, left of the padded content, is drawn dark. */
    private fun backgroundIsDark(): Boolean {
        // Waits for composition to settle; otherwise the sample could come from a frame drawn
        // before the theme applies.
        app.waitForIdle()
        val view = app.activity.window.decorView
        // Renders the whole window into an ARGB bitmap; the theme test runs in native graphics
        // mode so this draw yields real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples two pixels in from the left at mid-height, in the background rather than the
        // content.
        val pixel = bitmap.getPixel(2, view.height / 2)
        // Dark means an average channel below 128: white sums to 765 and is light, while a gray of
        // 40 per channel sums to 120 and is dark.
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsStoresAndAppliesDarkThemeAndClearsLocalCache() {
        // The test work manager gets the app's own worker factory, so workers are built as the app
        // builds them, and runs their work synchronously. It has to be in place before home()
        // starts any sync.
        val application = app.activity.application as JalneNorApp
        WorkManagerTestInitHelper.initializeTestWorkManager(
            application,
            Configuration.Builder().setWorkerFactory(application.workerFactory).setExecutor(SynchronousExecutor()).build(),
        )
        home()
        // Pull to refresh syncs the library to the device, so the cache has something to clear.
        app.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        app.onNodeWithContentDescription("Menu").performClick()
        app.onNodeWithText("Settings").performClick()
        // Allows up to 30 seconds for the sync to place all 13 items on the device.
        app.waitFor(hasText("Local media: 13 files", substring = true), 30_000)
        // The default theme draws a light background here.
        assertTrue(!backgroundIsDark())

        app.onNodeWithText("Dark").performClick()
        // The choice is stored as "dark" in the data store before the redraw is checked.
        app.waitUntil(10_000) { runBlocking { app.activity.dataStore.data.first()[AppPreferences.KEY_THEME_MODE] } == "dark" }
        assertTrue(backgroundIsDark())

        app.onNodeWithText("Clear local cache").performClick()
        app.waitForText("Local media: 0 files")
        // The media directory is empty afterwards; a missing directory, where list() returns null,
        // also counts as zero.
        assertEquals(0, application.filesDir.resolve("media").list().orEmpty().size)
    }
}

/** Upload: MainActivity started by another app's ACTION_SEND of a PNG. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShareUploadJobsTest {
    private val server = MediaServerStub().start()

    /**
     * Called once while the rule is built, so the file and its URI exist before the activity
     * starts.
     */
    private fun shareIntent(): Intent {
        val context = ApplicationProvider.getApplicationContext<JalneNorApp>()
        clearFileProviderRoots()
        // The file lives in a folder under the cache dir; getUriForFile throws unless the provider
        // with this authority is configured to serve that path.
        val file = File(context.cacheDir, "shared/shared.png")
        file.parentFile!!.mkdirs()
        file.writeBytes(MediaServerStub.png(16, 16, 0x00897B))
        val uri = FileProvider.getUriForFile(context, "com.jalnenor.sync.fileprovider", file)
        // An explicit class plus ACTION_SEND, a MIME type and EXTRA_STREAM mimic another app's
        // share, and the read grant lets the activity open the content URI.
        return Intent(Intent.ACTION_SEND).setClass(context, MainActivity::class.java)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // A compose rule on an activity launched with the share intent, so the AppRule helpers apply.
    @get:Rule val app: AppRule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(shareIntent())) { rule ->
        lateinit var activity: MainActivity
        // onActivity runs the block before it returns, so the lateinit is set by the time it is
        // read.
        rule.scenario.onActivity { activity = it }
        activity
    }

    @After fun tearDown() = server.stop()

    @Test
    fun sharedFileUploadEndsInViewerWithUploadOffTheBackStack() {
        app.logIn(server)
        // The pending share survives login: the upload screen appears with the file's name.
        app.waitForText("shared.png")
        app.onNodeWithText("Start upload").performClick()
        // The upload becomes the newest of 14 items, so the viewer opens at the first.
        app.waitForText("1 / 14")
        assertTrue(server.items.values.any { it.name == "shared.png" && it.mime == "image/png" })
        app.onNodeWithText("Start upload").assertDoesNotExist()
        // Back from the viewer lands on home, not on upload.
        app.onNodeWithContentDescription("Back").performClick()
        app.waitForDescription("party.gif")
        app.onNodeWithText("Start upload").assertDoesNotExist()
    }
}

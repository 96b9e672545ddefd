package com.jalnenor.sync

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalnenor.sync.ui.MainActivity
import mediaserver.MediaServerStub
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home grid, finding, item actions, selection and sync through MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = MediaServerStub().start()

    @Before fun setUp() {
        // A fresh test WorkManager per test, so the sync work runs here with the app's Hilt workers.
        val application = app.activity.application
        WorkManagerTestInitHelper.initializeTestWorkManager(
            application,
            Configuration.Builder().setWorkerFactory((application as JalneNorApp).workerFactory)
                .setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After fun tearDown() {
        server.stop()
    }

    private fun logInHome() {
        app.logIn(server)
        // The default small screen shows the newest items only (a width/height qualifier would
        // freeze a dialog's text field: robolectric/robolectric#8460).
        app.waitForDescription("clip.mp4")
    }

    /**
     * shows ignores nodes that a lazy grid keeps unplaced or deactivated for reuse, so a cell
     * counts as gone once it is no longer laid out, even if its node still exists.
     */
    private fun gone(description: String) = app.waitUntil(10_000) { !app.shows(description) }

    private fun cell(description: String) = app.onNodeWithContentDescription(description, useUnmergedTree = true)

    /**
     * Compares the x position of two cells in the root, which is how the sort order within a row
     * is checked.
     */
    private fun left(description: String) = cell(description).fetchSemanticsNode().positionInRoot.x

    /**
     * Matches text only inside a dialog, so that a dialog's Save or Delete button is not confused
     * with a control that has the same text behind it, such as the Delete action at the start of a
     * bulk delete.
     */
    private fun inDialog(text: String) = app.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun gridShowsServerItemsAndLoadsNextPageOnScroll() {
        // The 50 added items are the newest, so extra_49.png is shown first and the seeded items
        // move past the first page.
        repeat(50) { server.addItem("extra_$it.png", "image/png", MediaServerStub.png(4, 4, it)) }
        app.logIn(server)
        app.waitForDescription("extra_49.png")
        // Newest first, 40 a page: the seeded items are on page 2.
        val grid = app.onNode(hasScrollToIndexAction())
        grid.performScrollToIndex(39)
        // Scrolling to index 39 reaches the end of the first 40-item page and starts the next
        // load. Scrolling to 62 fails until enough of that page has arrived, so the step is
        // retried until it succeeds.
        app.waitUntil(10_000) { runCatching { grid.performScrollToIndex(62) }.isSuccess }
        app.waitForDescription("picture_1.png")
    }

    @Test
    fun searchTagFavoritesAndSortFilterTheGrid() {
        logInHome()
        // Typing "part" leaves party.gif and hides clip.mp4, and tapping Search again brings the
        // full list back.
        app.onNodeWithContentDescription("Search").performClick()
        app.onNode(hasSetTextAction()).performTextReplacement("part")
        gone("clip.mp4")
        app.waitForDescription("party.gif")
        app.onNodeWithContentDescription("Search").performClick()
        app.waitForDescription("clip.mp4")

        app.onNodeWithText("Tags").performClick()
        // Choosing the green tag shows "#green" and narrows the grid to tagged items such as
        // picture_2.png.
        app.onNodeWithText("green", substring = true).performClick()
        app.waitForText("#green")
        gone("clip.mp4")
        app.waitForDescription("picture_2.png")
        // The grid keeps picture_2 in view after the reload, near the end of the full list.
        app.onNodeWithContentDescription("Clear tag").performClick()
        app.waitForDescription("picture_3.png")

        app.onNodeWithText("Favorites").performClick()
        gone("picture_3.png")
        app.waitForDescription("dance.gif")
        // Oldest first puts picture_1 (id 1) before dance.gif (id 11).
        app.onNodeWithContentDescription("Menu").performClick()
        app.onNodeWithText("Sort: ", substring = true).performClick()
        app.onNodeWithText("Oldest").performClick()
        // Repeated until the reload after the sort change puts picture_1 to the left of dance.gif.
        app.waitUntil(10_000) { left("picture_1.png") < left("dance.gif") }
    }

    @Test
    fun longPressFavoritesAndTagsAnItemOnTheServer() {
        logInHome()
        cell("party.gif").performTouchInput { longClick() }
        app.onNodeWithText("Favorite").performClick()
        app.waitUntil(10_000) { server.items.getValue(12).isFavorite }

        cell("party.gif").performTouchInput { longClick() }
        app.onNodeWithText("Add tag").performClick()
        app.onNode(hasSetTextAction()).performTextReplacement("blue")
        inDialog("Save").performClick()
        app.waitUntil(10_000) { "blue" in server.items.getValue(12).tags }
    }

    @Test
    fun selectionBulkDeleteAfterConfirmRemovesItems() {
        logInHome()
        cell("party.gif").performTouchInput { longClick() }
        // Select mode starts with the long-pressed party.gif. Tapping dance.gif adds it, which
        // gives "2 selected".
        app.onNodeWithText("Select").performClick()
        cell("dance.gif").performClick()
        app.waitForText("2 selected")
        app.onNodeWithText("Delete").performClick()
        app.waitForText("Delete 2 items?")
        inDialog("Delete").performClick()
        gone("party.gif")
        gone("dance.gif")
        app.waitUntil(10_000) { 11 !in server.items && 12 !in server.items }
    }

    @Test
    fun pullToRefreshRunsSyncAndReloadsGrid() {
        logInHome()
        // No sync has run yet for this account, so the status line reads Never.
        app.waitForText("Sync: Never")
        // The stand-in serves under its own lock; home may still be fetching.
        synchronized(server) { server.addItem("fresh.png", "image/png", MediaServerStub.png(4, 4, 0x123456)) }
        // Pulling the grid down starts a sync on the synchronous test WorkManager. The new item
        // then appears and the status line no longer reads Never.
        app.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        app.waitForDescription("fresh.png")
        app.waitUntil(10_000) {
            app.onAllNodes(hasText("Sync: Never"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
        }
        app.waitForText("Sync: ")
    }

    @Test
    fun menuSyncNowRunsSyncAndReloadsGrid() {
        logInHome()
        synchronized(server) { server.addItem("menu_sync.png", "image/png", MediaServerStub.png(4, 4, 0x654321)) }
        app.onNodeWithContentDescription("Menu").performClick()
        // Sync now from the menu must reload the grid too, so the item added on the server becomes
        // visible.
        app.onNodeWithText("Sync now").performClick()
        app.waitForDescription("menu_sync.png")
    }
}

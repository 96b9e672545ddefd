/*
 * Drives the home view model against the stub server through paging, debounced search, sorting,
 * favorites and tag filters, selection, bulk actions, late network answers and the grid-size
 * setting. Every test logs in first, then builds a view model through its generated factory and
 * reads state only after the loaded helper sees no page load, next page or refresh running. Work
 * runs on a synchronous executor, and time-based steps advance the paused main looper, so debounce
 * delays are crossed to the exact millisecond. The stub starts with items 1 to 13. Two tests add
 * thirty more, so the 40-item first page leaves three for page two.
 */
package com.jalnenor.sync

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.SavedStateHandle
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalnenor.sync.ui.home.HomeUiState
import com.jalnenor.sync.ui.home.HomeViewModel
import com.jalnenor.sync.ui.home.HomeViewModel_Factory
import com.jalnenor.sync.ui.home.SortOption
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mediaserver.MediaServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val g = TestGraph()

    @Before fun setUp() {
        // Installed before any view model exists, so any work the app enqueues runs on the calling
        // thread instead of needing a real scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(g.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        g.login()
    }

    @After fun tearDown() = g.close()

    /**
     * The route's tag goes into the saved state as navigation would pass it, and a null tag means
     * no filter. Each view model is returned only after its first load settles.
     */
    private fun viewModel(tag: String? = null): HomeViewModel = HomeViewModel_Factory.newInstance(
        g.repository, g.dataStore, g.cookieJar, g.prefs, g.baseUrlHolder, SavedStateHandle(mapOf("tag" to tag)), g.app,
    ).also { it.loaded() }

    /** Waits until no page load, next page or refresh is running. */
    private fun HomeViewModel.loaded(): HomeUiState {
        awaitUntil("load") { state.value.run { !isLoading && !isLoadingMore && !isRefreshing } }
        return state.value
    }

    private fun HomeViewModel.names() = loaded().items.map { it.originalName }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that span; the
     * debounce tests count time this way.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Null while no grid size has been written.
     */
    private fun storedGridSize() = runBlocking { g.dataStore.data.first()[HomeViewModel.KEY_GRID_CELL_SIZE] }

    @Test
    fun pagesUntilNoMoreAndSearchDebounceResetsPaging() {
        // Thirty extra images bring the total to 43, so the first page of 40 leaves exactly 3 for
        // page 2.
        repeat(30) { g.server.addItem("extra_$it.png", "image/png", MediaServerStub.png(2, 2, it)) }
        val vm = viewModel()
        vm.state.value.run { assertEquals(40, items.size); assertEquals(43, totalItems); assertTrue(hasMore) }
        vm.loadNextPage()
        // Page 2 adds the remaining 3 (40 + 3 = 43), and with nothing left hasMore turns false.
        vm.loaded().run { assertEquals(43, items.size); assertEquals(2, currentPage); assertFalse(hasMore) }
        // Asking for another page once hasMore is false neither fetches nor duplicates anything:
        // the count stays at 43.
        vm.loadNextPage()
        assertEquals(43, vm.loaded().items.size)

        vm.onSearchQueryChange("pic")
        advance(200)
        vm.onSearchQueryChange("dance")
        advance(299)
        // Neither keystroke has fetched yet: the first was cancelled by the second.
        assertEquals(2, vm.state.value.currentPage)
        // This millisecond completes 300 ms since "dance" and its fetch fires. "pic" was typed 500
        // ms ago and never fetched, so each keystroke restarts the wait.
        advance(1)
        // A new query restarts paging at page 1 and drops the 43 items; a single match leaves
        // hasMore false.
        vm.loaded().run {
            assertEquals(listOf("dance.gif"), items.map { it.originalName })
            assertEquals(1, currentPage)
            assertFalse(hasMore)
        }
    }

    @Test
    fun sortFavoritesAndTagReloadWithTheirQuery() {
        val vm = viewModel()
        assertEquals(listOf("clip.mp4", "party.gif", "dance.gif"), vm.names().take(3))
        // Each sort change reloads the list; NAME orders alphabetically, so dance.gif moves ahead
        // of party.gif.
        vm.setSortOption(SortOption.NAME)
        assertEquals(listOf("clip.mp4", "dance.gif", "party.gif"), vm.names().take(3))
        vm.setSortOption(SortOption.OLDEST)
        // OLDEST puts item 1, picture_1.png, first.
        assertEquals("picture_1.png", vm.names().first())
        vm.setSortOption(SortOption.NEWEST)
        // Lets the NEWEST reload finish before the favorites toggle starts a load of its own.
        vm.loaded()
        vm.toggleFavoritesFilter()
        // The two starting favorites are items 11 and 1, newest first.
        assertEquals(listOf("dance.gif", "picture_1.png"), vm.names())
        vm.setTagFilter("red")
        // Filters combine: red together with favorites leaves only picture_1.png.
        assertEquals(listOf("picture_1.png"), vm.names())
        vm.toggleFavoritesFilter()
        vm.loaded()
        // An empty tag clears the filter to null rather than filtering on "". With favorites also
        // off, all 13 items return.
        vm.setTagFilter("")
        assertNull(vm.state.value.activeTag)
        assertEquals(13, vm.names().size)
        // The route's tag is the first page's filter.
        assertEquals(listOf("picture_2.png"), viewModel(tag = "green").names())
    }

    @Test
    fun selectAllInvertAndEmptySelectionLeavesTheMode() {
        val vm = viewModel()
        vm.enterSelectionMode()
        assertTrue(vm.state.value.isSelectionMode)
        vm.selectAll()
        // selectAll covers every loaded id, 1 through 13.
        assertEquals((1..13).toSet(), vm.state.value.selectedIds)
        // Inverting a full selection leaves it empty, and an empty selection ends the mode.
        vm.invertSelection()
        vm.state.value.run { assertFalse(isSelectionMode); assertTrue(selectedIds.isEmpty()) }

        // Entering with an id selects that item. Inverting {13} gives {1..12}, which is not empty,
        // so the mode stays.
        vm.enterSelectionMode(13)
        vm.invertSelection()
        vm.state.value.run { assertTrue(isSelectionMode); assertEquals((1..12).toSet(), selectedIds) }
        vm.clearSelection()
        vm.enterSelectionMode(5)
        // Toggling off the only selected id empties the selection, which also ends the mode.
        vm.toggleSelection(5)
        assertFalse(vm.state.value.isSelectionMode)
    }

    @Test
    fun bulkDeleteAndBulkFavoriteAffectTheSelection() {
        val vm = viewModel()
        vm.enterSelectionMode(1)
        vm.toggleSelection(2)
        // Deletes items 1 and 2 on the server and from the list, so the total drops from 13 to 11.
        // The mode ends once the action completes, and the wait below relies on that.
        vm.bulkDelete()
        awaitUntil("bulk delete") { !vm.state.value.isSelectionMode }
        assertFalse(g.server.items.containsKey(1) || g.server.items.containsKey(2))
        vm.state.value.run { assertEquals(11, totalItems); assertFalse(items.any { it.id <= 2 }) }

        // Favorite marks each selected item: 11 was a favorite already and stays one, 3 becomes one.
        vm.enterSelectionMode(11)
        vm.toggleSelection(3)
        vm.bulkFavorite()
        awaitUntil("bulk favorite") { !vm.state.value.isSelectionMode }
        // Item 1, the other starting favorite, was deleted above, so the favorites are 11 and 3 in
        // newest-first order. If bulk favorite toggled instead of setting, 11 would have flipped
        // off.
        assertEquals(listOf(11, 3), vm.loaded().items.filter { it.isFavorite }.map { it.id })
        assertTrue(g.server.items.getValue(3).isFavorite && g.server.items.getValue(11).isFavorite)
    }

    @Test
    fun answersForAnEarlierFilterDoNotLandOnTheNewOne() {
        repeat(30) { g.server.addItem("extra_$it.png", "image/png", MediaServerStub.png(2, 2, it)) }
        val vm = viewModel()
        // Red's first page answers after green's.
        val releaseRed = g.network.hold("tag=red")
        // Switching twice without waiting leaves red's request pending behind the hold while green
        // loads.
        vm.setTagFilter("red")
        vm.setTagFilter("green")
        assertEquals(listOf("picture_2.png"), vm.names())
        // Red's late answer now arrives, and the list must still show green's single item.
        releaseRed()
        runLooperFor(300)
        assertEquals(listOf("picture_2.png"), vm.names())

        // A refresh under green answers after red's first page.
        val releaseGreen = g.network.hold("tag=green")
        vm.refresh()
        vm.setTagFilter("red")
        assertEquals(listOf("picture_1.png"), vm.names())
        releaseGreen()
        runLooperFor(300)
        assertEquals(listOf("picture_1.png"), vm.names())

        // The unfiltered list's next page answers after red's first page.
        vm.setTagFilter("")
        // Unfiltered again, the 43 items show a first page of 40.
        assertEquals(40, vm.names().size)
        val releaseMore = g.network.hold("page=2")
        vm.loadNextPage()
        vm.setTagFilter("red")
        // Red's page settles first, so the held page 2 can only answer after it.
        awaitUntil("red") { !vm.state.value.isLoading }
        releaseMore()
        runLooperFor(300)
        // Red's state holds as a whole: one item on page 1. The stale page-2 answer neither
        // appends nor leaves isLoadingMore or hasMore set.
        vm.state.value.run {
            assertEquals(listOf("picture_1.png"), items.map { it.originalName })
            assertEquals(1, currentPage)
            assertFalse(isLoadingMore || hasMore)
        }
    }

    @Test
    fun gridSizeIsClampedAndPersistedOnceItSettles() = runBlocking {
        val vm = viewModel()
        // 100 is the starting size when nothing is stored.
        assertEquals(100, vm.state.value.gridCellSizeDp)
        vm.setGridCellSizeDp(300)
        // Out-of-range sizes are clamped in state at once: 300 down to the upper bound 170, and
        // later 50 up to the lower bound 72.
        assertEquals(170, vm.state.value.gridCellSizeDp)
        advance(100)
        // Timeline so far: 300 at 0 ms, then 50 at 100 ms; the next advance takes the clock to 250
        // ms.
        vm.setGridCellSizeDp(50)
        assertEquals(72, vm.state.value.gridCellSizeDp)
        advance(150)
        // An edit queues behind any write already started, whose transform runs on the main looper.
        val queued = CoroutineScope(Dispatchers.IO).launch { g.dataStore.edit { } }
        awaitUntil("earlier writes") { queued.isCompleted }
        // The first write was cancelled by the second change, which is not due yet.
        assertNull(storedGridSize())
        // At 300 ms the last value, 72, reaches the store; at 250 ms it had not.
        advance(50)
        awaitUntil("grid size stored") { storedGridSize() == 72 }
        // A fresh view model starts from the stored 72, not the default 100.
        val reopened = viewModel()
        awaitUntil("stored size read") { reopened.state.value.gridCellSizeDp == 72 }

        // The first view model picks up this edit while it is running, so it observes the store.
        // It also clamps a stored 500 down to 170.
        g.dataStore.edit { it[HomeViewModel.KEY_GRID_CELL_SIZE] = 500 }
        awaitUntil("stored size clamped") { vm.state.value.gridCellSizeDp == 170 }
    }
}

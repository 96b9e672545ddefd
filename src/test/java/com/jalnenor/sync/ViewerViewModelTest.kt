/*
 * Builds ViewerViewModel on the test graph's repository and the in-process server, then checks how
 * it loads its list, moves between items, deletes, shares and toggles favorites. Each test logs in
 * first. awaitUntil drives the main looper until the model's coroutines have set the state being
 * waited for.
 */
package com.jalnenor.sync

import androidx.lifecycle.SavedStateHandle
import com.jalnenor.sync.ui.viewer.ViewerViewModel
import com.jalnenor.sync.ui.viewer.ViewerViewModel_Factory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewerViewModelTest {
    private val g = TestGraph()

    @Before fun setUp() { g.login() }

    @After fun tearDown() = g.close()

    /** The viewer opened on [gifId], its list loaded as the server's first page under [tag]. */
    private fun viewer(gifId: Int, tag: String? = null): ViewerViewModel {
        // The index passed here is always 0. The positions the tests check come from where gifId
        // sits in the loaded list.
        val handle = SavedStateHandle(mapOf("gifId" to gifId, "index" to 0, "tag" to tag))
        // The wait ends once loading stops with either items or an error, so the missing-id case
        // returns as well.
        return ViewerViewModel_Factory.newInstance(g.repository, g.baseUrlHolder, handle, g.app).also { vm ->
            awaitUntil("viewer load") { vm.state.value.let { !it.isLoading && (it.items.isNotEmpty() || it.error != null) } }
        }
    }

    private fun ViewerViewModel.ids() = state.value.items.map { it.id }

    @Test
    fun opensInsideThePageOrFetchesTheItemAlone() {
        // Newest first: 13, 12, 11, ... so id 11 sits at index 2 of the whole list.
        val inside = viewer(11)
        assertEquals((13 downTo 1).toList(), inside.ids())
        // Both indexes follow the position of id 11, not the index 0 given in the handle.
        assertEquals(2, inside.state.value.currentIndex)
        assertEquals(2, inside.state.value.scrollIndex)
        assertEquals(11, inside.currentItem()!!.id)

        // Tag "bright" holds 11 and 1 only; id 2 is outside that page and comes from fetchGif.
        val outside = viewer(2, tag = "bright")
        // Only the fetched item is in the list; none of the tag's items are kept.
        assertEquals(listOf(2), outside.ids())
        assertEquals(0, outside.state.value.currentIndex)

        val missing = viewer(99)
        assertTrue(missing.ids().isEmpty())
        assertNotNull(missing.state.value.error)
    }

    @Test
    fun nextAndPreviousWrapAround() {
        val vm = viewer(1)
        // Id 1 is the oldest, so it sits last, at index 12 of the 13 items.
        assertEquals(12, vm.state.value.currentIndex)
        // From the last index, goNext wraps to index 0, which is id 13. The two goPrevious calls
        // then wrap back to index 12 (id 1) and then 11 (id 2).
        vm.goNext()
        assertEquals(13, vm.currentItem()!!.id)
        vm.goPrevious()
        vm.goPrevious()
        assertEquals(2, vm.currentItem()!!.id)
    }

    @Test
    fun deletingTheLastRemainingItemCallsOnDeleted() {
        var deleted = false
        // The viewer opens on id 1, the second entry of [11, 1].
        val vm = viewer(1, tag = "bright")
        assertEquals(listOf(11, 1), vm.ids())
        // Removing id 1 leaves one item and moves the index to 0. onDeleted is not called while
        // any item remains.
        vm.deleteItem { deleted = true }
        awaitUntil("first delete") { vm.ids() == listOf(11) }
        assertEquals(0, vm.state.value.currentIndex)
        assertFalse(deleted)

        // Deleting the last remaining item is what makes the callback run.
        vm.deleteItem { deleted = true }
        awaitUntil("onDeleted") { deleted }
        assertFalse(1 in g.server.items || 11 in g.server.items)
    }

    @Test
    fun shareTappedAgainWhileOneRunsIsTurnedAway() {
        val vm = viewer(1)
        // The interceptor holds the share-file answer for up to ten seconds after it arrives, so
        // the first share is still running when the second call comes.
        val release = g.network.hold("share-file")
        vm.shareItem()
        vm.shareItem()
        assertTrue(vm.state.value.isSharing)
        // Removes the hold and counts the latch down, letting the held response return.
        release()
        awaitUntil("share") { !vm.state.value.isSharing }
    }

    @Test
    fun favoriteTogglesTheItem() {
        val vm = viewer(1)
        // Id 1 is seeded as a favorite on the server.
        assertTrue(vm.currentItem()!!.isFavorite)
        vm.toggleFavorite()
        awaitUntil("unfavorite") { !vm.currentItem()!!.isFavorite }
        // The server's copy changes too, not just the model's state.
        assertFalse(g.server.items.getValue(1).isFavorite)
        vm.toggleFavorite()
        awaitUntil("favorite") { vm.currentItem()!!.isFavorite }
        assertTrue(g.server.items.getValue(1).isFavorite)
    }
}

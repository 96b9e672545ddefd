/*
 * Calls the media repository directly against the stub server to check paging, search, sort and
 * filter parameters, item actions, and the error from an unauthenticated call. The names helper
 * fetches one page and keeps only the file names, leaving each query option unset unless given.
 */
package com.jalnenor.sync

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaRepositoryTest {
    private val g = TestGraph()

    @After fun tearDown() = g.close()

    private fun names(page: Int = 1, limit: Int = 40, sort: String? = null, search: String? = null, favorite: Int? = null, tag: String? = null) =
        runBlocking { g.repository.fetchGifsPage(page, limit, sort, null, search, favorite, tag).getOrThrow().gifs.map { it.originalName } }

    @Test
    fun homeQueriesPageSearchSortAndFilter() = runBlocking {
        g.login()
        val first = g.repository.fetchGifsPage(page = 1, limit = 5).getOrThrow()
        // 13 items at 5 per page give 3 pages, starting with the newest ids; page 3 holds the last
        // 3, starting at id 3.
        assertEquals(13, first.total)
        assertEquals(3, first.pages)
        assertEquals(listOf(13, 12, 11, 10, 9), first.gifs.map { it.id })
        assertEquals(listOf(3), g.repository.fetchGifsPage(page = 3, limit = 5).getOrThrow().gifs.map { it.id }.take(1))
        // The upper-case query still matches dance.gif.
        assertEquals(listOf("dance.gif"), names(search = "DANCE"))
        assertEquals("clip.mp4", names(sort = "name").first())
        assertEquals(listOf("dance.gif", "picture_1.png"), names(tag = "bright"))
        assertEquals(listOf("dance.gif", "picture_1.png"), names(favorite = 1))
    }

    @Test
    fun itemActionsAndErrors() = runBlocking {
        // Set by hand since no login has run yet, so the unauthenticated call reaches the stub and
        // its 401 shows in the failure message.
        g.baseUrlHolder.url = g.server.url
        assertTrue(g.repository.getMe().exceptionOrNull()!!.message!!.contains("401"))
        g.login()
        // Item 1 starts as a favorite, so the toggle returns its new state, false.
        assertEquals(false, g.repository.toggleFavorite(1).getOrThrow())
        // addTag answers with the item's full tag list, with the new tag appended.
        assertEquals(listOf("red", "bright", "new"), g.repository.addTag(1, "new").getOrThrow())
        assertTrue(g.repository.getAllTagsWithCounts().getOrThrow().any { it.name == "new" && it.count == 1 })
        assertEquals(2, g.repository.bulkDeleteFromServer(listOf(1, 2)).getOrThrow())
        // A deleted item can no longer be fetched.
        assertTrue(g.repository.fetchGif(1).isFailure)
    }
}

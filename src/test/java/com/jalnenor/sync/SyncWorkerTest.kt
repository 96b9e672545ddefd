/*
 * Runs SyncWorker against the in-process server from TestGraph and checks three results: the local
 * database rows, the downloaded files and the sync cursor kept in the DataStore. runWorker builds
 * every worker from the same graph, so runs within one test share one database, one file store and
 * one cursor.
 */
package com.jalnenor.sync

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.TestListenableWorkerBuilder
import com.jalnenor.sync.sync.SyncWorker
import com.jalnenor.sync.sync.SyncWorker_Factory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mediaserver.MediaServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val g = TestGraph()

    @After fun tearDown() = g.close()

    /**
     * Calls doWork directly rather than enqueuing work, so the Result is returned inside
     * runBlocking and the test can assert on it at once.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<SyncWorker>(g.app)
            .setWorkerFactory(object : WorkerFactory() {
                // Whatever class name and parameters are asked for, this factory builds a
                // SyncWorker with the graph's repository and DataStore.
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) =
                    SyncWorker_Factory.newInstance(appContext, workerParameters, g.repository, g.dataStore)
            })
            .build()
            .doWork()
    }

    /**
     * False when the database has no row for the id or the resolver gives no stream for its
     * localPath; true once the stream opens, which use then closes.
     */
    private fun localFileExists(id: Int) = runBlocking {
        val row = g.dao.getById(id) ?: return@runBlocking false
        g.app.contentResolver.openInputStream(Uri.parse(row.localPath))?.use { true } ?: false
    }

    @Test
    fun syncPagesSavesFilesDeletesRemovedOnesAndStoresCursor() = runBlocking {
        g.login()
        // More changes than one page of the feed holds.
        repeat(200) { g.server.addItem("extra_$it.png", "image/png", MediaServerStub.png(2, 2, it)) }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(g.server.items.size, g.dao.count())
        assertTrue(localFileExists(1))
        // The cursor is stored as a string, so it is compared as a Long after the second run.
        val cursor = g.dataStore.data.first()[SyncWorker.KEY_LAST_SYNC]!!

        assertTrue(g.repository.deleteFromServer(1).isSuccess)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(null, g.dao.getById(1))
        // The "1_" prefix matches only files of id 1, not those of ids such as 11 or 12.
        assertFalse(g.app.filesDir.resolve("media").list()!!.any { it.startsWith("1_") })
        assertTrue(g.dataStore.data.first()[SyncWorker.KEY_LAST_SYNC]!!.toLong() > cursor.toLong())
    }

    @Test
    fun failedDownloadKeepsTheCursorSoTheRetryFetchesTheFile() = runBlocking {
        g.login()
        // Only the first request whose URL contains this part throws IOException; later requests
        // for item 12 go through.
        g.network.failOnce("/files/12/")
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertFalse(localFileExists(12))
        // Item 12 is fetched on this second run, which shows the failed run stored no cursor past
        // it.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(localFileExists(12))
        assertEquals(g.server.items.size, g.dao.count())
    }

    @Test
    fun failingServerRetriesAndMissingUrlFails() = runBlocking {
        // Before login the DataStore holds no base URL, and the run ends in failure rather than
        // retry.
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        g.login()
        g.server.available = false
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        // A run that ends in retry leaves no cursor behind.
        assertEquals(null, g.dataStore.data.first()[SyncWorker.KEY_LAST_SYNC])
    }
}

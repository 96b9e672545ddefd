/*
 * Pulls pages of remote changes, starting from a server-time cursor stored in DataStore, and
 * mirrors them locally. For each page it downloads every listed gif and deletes the removed files.
 * It saves the page's serverTime as the new cursor only when all downloads in that page succeeded.
 * It runs as a foreground data-sync job with a single notification that it replaces as progress
 * changes. An API failure, a failed download or a thrown exception returns retry, while a missing
 * base URL returns failure.
 */
package com.jalnenor.sync.sync

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.jalnenor.sync.JalneNorApp
import com.jalnenor.sync.R
import com.jalnenor.sync.data.repository.MediaRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.first

@HiltWorker
class SyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val repository: MediaRepository,
    private val dataStore: DataStore<Preferences>
) : CoroutineWorker(appContext, workerParams) {

    /**
     * These keys are read and written through the injected DataStore. If KEY_BASE_URL has no value
     * when the worker starts, doWork fails immediately without retrying.
     */
    companion object {
        const val TAG = "jalnenor_sync"
        private const val NOTIFICATION_ID = 1001
        val KEY_LAST_SYNC = stringPreferencesKey("last_sync_server_time")
        val KEY_LAST_SYNC_MILLIS = longPreferencesKey("last_sync_millis")
        val KEY_BASE_URL = stringPreferencesKey("base_url")
    }

    override suspend fun doWork(): Result {
        val prefs = dataStore.data.first()
        val baseUrl = prefs[KEY_BASE_URL] ?: return Result.failure()
        // This is null until a page has been committed, and it is passed to fetchSync as it is.
        var currentSince = prefs[KEY_LAST_SYNC]

        Log.i(TAG, "Starting sync (since=$currentSince)")
        // Uses the same NOTIFICATION_ID as updateNotification, so later progress text replaces
        // this foreground notification instead of adding another.
        setForeground(createForegroundInfo("Syncing..."))

        var totalDownloaded = 0
        var totalDeleted = 0

        try {
            // The loop ends only when hasMore is false or one of the returns fires.
            while (true) {
                val result = repository.fetchSync(currentSince)
                if (result.isFailure) {
                    Log.e(TAG, "Sync API failed", result.exceptionOrNull())
                    return Result.retry()
                }

                val resp = result.getOrThrow()

                // Download files listed in this page
                var downloadFailed = false
                for ((i, gif) in resp.gifs.withIndex()) {
                    updateNotification("Downloading ${i + 1}/${resp.gifs.size}...")
                    val dl = repository.downloadAndSave(gif, baseUrl)
                    // A failed download does not stop the page, but the cursor then stays before it,
                    // so the retry fetches the page again.
                    if (dl.isSuccess) totalDownloaded++
                    else {
                        downloadFailed = true
                        Log.w(TAG, "Download failed for ${gif.id}: ${dl.exceptionOrNull()?.message}")
                    }
                }

                // Delete removed files
                if (resp.deleted.isNotEmpty()) {
                    repository.deleteLocal(resp.deleted)
                    totalDeleted += resp.deleted.size
                }

                // Returning here leaves KEY_LAST_SYNC unchanged, so the next attempt resumes from
                // the same since value.
                if (downloadFailed) return Result.retry()

                // Update sync cursor and last sync time
                dataStore.edit { it[KEY_LAST_SYNC] = resp.serverTime }
                dataStore.edit { it[KEY_LAST_SYNC_MILLIS] = System.currentTimeMillis() }
                currentSince = resp.serverTime

                // For example, pages with hasMore true, true, false give three passes, and the
                // cursor is saved after each one.
                if (!resp.hasMore) break
            }

            Log.i(TAG, "Sync complete: +$totalDownloaded -$totalDeleted")
            updateNotification("Sync complete: +$totalDownloaded -$totalDeleted")
            return Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Sync error", e)
            return Result.retry()
        }
    }

    private fun createForegroundInfo(text: String): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, JalneNorApp.SYNC_CHANNEL_ID)
            .setContentTitle("JalneNor Sync")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_sync)
            .setOngoing(true)
            .build()
        return ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    /**
     * Rebuilds the ongoing notification with new text and posts it under the foreground id, which
     * overwrites the current one.
     */
    private fun updateNotification(text: String) {
        val notif = NotificationCompat.Builder(applicationContext, JalneNorApp.SYNC_CHANNEL_ID)
            .setContentTitle("JalneNor Sync")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_sync)
            .setOngoing(true)
            .build()
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, notif)
    }
}

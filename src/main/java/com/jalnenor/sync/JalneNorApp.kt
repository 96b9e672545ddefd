/*
 * Sets up the application process: Hilt injects an image loader and a worker factory, which are
 * handed to Coil and WorkManager through their provider interfaces. On start it installs a crash
 * handler that logs and stores the stack trace before passing the crash on to the earlier handler,
 * then registers the sync notification channel.
 */
package com.jalnenor.sync

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import dagger.hilt.android.HiltAndroidApp
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import javax.inject.Inject

@HiltAndroidApp(Application::class)
class JalneNorApp : Hilt_JalneNorApp(), Configuration.Provider, ImageLoaderFactory {

    @Inject lateinit var injectedImageLoader: ImageLoader
    @Inject lateinit var workerFactory: HiltWorkerFactory

    /**
     * WorkManager reads this when it needs its configuration; workerFactory is lateinit, so it
     * must be read only after injection.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    /**
     * Coil calls this for its shared loader, so the injected instance is reused rather than a new
     * one built.
     */
    override fun newImageLoader(): ImageLoader = injectedImageLoader

    override fun onCreate() {
        super.onCreate()
        // The handler is installed before channel setup, so a failure there is already recorded.
        setupCrashHandler()
        createNotificationChannels()
    }

    private fun setupCrashHandler() {
        // This is kept so the platform's usual crash behaviour still runs after recording.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val crash = sw.toString()

                // Log to logcat
                Log.e("JalneNorCrash", crash)

                // Save to SharedPreferences
                val prefs = getSharedPreferences(CRASH_PREFS, MODE_PRIVATE)
                // commit writes synchronously, because the process may die right after the handler
                // returns and an asynchronous apply could lose the record.
                prefs.edit()
                    .putString(CRASH_KEY, "${Date()}\n\n$crash")
                    .commit()
            } catch (e: Throwable) { /* ignored while crashing */ }

            // Pass the crash on to the previous default handler
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun createNotificationChannels() {
        // Low importance keeps sync progress notifications silent.
        val syncChannel = NotificationChannel(
            SYNC_CHANNEL_ID,
            "Sync",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Media sync progress"
        }
        val nm = getSystemService(NotificationManager::class.java)
        // getSystemService may return null, and then no channel is created.
        nm?.createNotificationChannel(syncChannel)
    }

    companion object {
        /**
         * Sync notifications must post to this ID to use the channel created above.
         */
        const val SYNC_CHANNEL_ID = "jalnenor_sync"
        /**
         * These name the private prefs file and key for the last crash; each new crash overwrites
         * the one before.
         */
        const val CRASH_PREFS = "jalnenor_crash"
        const val CRASH_KEY = "last_crash"
    }
}

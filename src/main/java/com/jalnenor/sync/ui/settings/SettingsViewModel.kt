/*
 * Backs a settings screen by merging stored preferences, the local media count and size, server
 * storage, the installed version and the latest release into one state flow. It also turns user
 * actions into preference writes, WorkManager scheduling, cache clearing, logout, and APK download
 * and install. The init block starts long-running collectors and one-shot loads. Action methods
 * read the current state snapshot to decide what to do. Preference changes are never written to
 * state directly: they come back through the DataStore collector.
 */
package com.jalnenor.sync.ui.settings

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.jalnenor.sync.data.preferences.AppPreferences
import com.jalnenor.sync.data.repository.MediaRepository
import com.jalnenor.sync.di.BaseUrlHolder
import com.jalnenor.sync.sync.SyncWorker
import com.jalnenor.sync.ui.theme.AppThemeMode
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val repository: MediaRepository,
    private val dataStore: DataStore<Preferences>,
    private val cookieJar: PersistentCookieJar,
    private val sharedPrefs: SharedPreferences,
    private val baseUrlHolder: BaseUrlHolder,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * Every writer goes through update with copy, so coroutines running at the same time each
     * change only their own fields without overwriting each other's results.
     */
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Nullable because WorkManager.getInstance can throw when WorkManager is not initialised; each
     * scheduling call then does nothing instead of crashing.
     */
    private var workManager: WorkManager? = null

    init {
        try { workManager = WorkManager.getInstance(context) } catch (e: Throwable) { Log.e(TAG, "WorkManager init failed", e) }

        // This collector lives as long as the ViewModel, so edits from setSyncInterval,
        // setWifiOnly, setThemeMode and logout show up in state here. Missing keys fall back to a
        // 60-minute interval and Wi-Fi off.
        viewModelScope.launch { try {
            dataStore.data.collect { prefs ->
                _state.update { s ->
                    s.copy(
                        syncIntervalMinutes = prefs[KEY_SYNC_INTERVAL] ?: 60,
                        wifiOnly = prefs[KEY_WIFI_ONLY] ?: false,
                        themeMode = AppThemeMode.fromValue(prefs[AppPreferences.KEY_THEME_MODE])
                    )
                }
            }
        } catch (e: Throwable) { Log.e(TAG, "dataStore.data failed", e) } }

        viewModelScope.launch { try {
            repository.mediaCountFlow().collect { count ->
                _state.update { it.copy(mediaCount = count) }
            }
        } catch (e: Throwable) { Log.e(TAG, "mediaCountFlow failed", e) } }

        // Reads the size once, off the main thread, and shows it in megabytes with one decimal;
        // for example 5,452,595 bytes / 1,048,576 gives "5.2".
        viewModelScope.launch(Dispatchers.IO) { try {
            val size = repository.totalSize()
            _state.update { it.copy(storageSize = "%.1f".format(size / (1024.0 * 1024.0))) }
        } catch (e: Throwable) { Log.e(TAG, "totalSize failed", e) } }

        // loadInstalledVersion runs synchronously before checkForAppUpdate, so currentVersionCode
        // is already filled in when the release's version code is compared against it.
        loadInstalledVersion()
        loadServerStorage()
        checkForAppUpdate(silent = true)
    }

    /**
     * versionName may be null, so it is stored as an empty string; the long version code is the
     * value used for every update comparison.
     */
    private fun loadInstalledVersion() { try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        _state.update {
            it.copy(
                currentVersionName = packageInfo.versionName.orEmpty(),
                currentVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
            )
        }
    } catch (e: Throwable) { Log.e(TAG, "loadInstalledVersion failed", e) } }

    /**
     * The loading flag is cleared on both success and failure, so the indicator cannot stay on; a
     * failure leaves the previous storageInfo unchanged.
     */
    private fun loadServerStorage() {
        viewModelScope.launch {
            _state.update { it.copy(isLoadingStorage = true) }
            repository.getMe()
                .onSuccess { user ->
                    _state.update {
                        it.copy(
                            storageInfo = user.toStorageInfo(),
                            isLoadingStorage = false
                        )
                    }
                }
                .onFailure {
                    _state.update { it.copy(isLoadingStorage = false) }
                }
        }
    }

    /**
     * Returns early while a check or download is running, so checks never overlap and
     * latestRelease is not replaced mid-download. A silent check, as run from init, keeps the
     * current message and hides errors.
     */
    fun checkForAppUpdate(silent: Boolean = false) {
        if (_state.value.isCheckingUpdate || _state.value.isDownloadingUpdate) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    isCheckingUpdate = true,
                    updateMessage = if (silent) it.updateMessage else null,
                    errorMessage = null
                )
            }
            repository.fetchAndroidRelease()
                .onSuccess { release ->
                    _state.update {
                        // Example: installed code 41 and release code 42 give "Update … is
                        // available"; equal codes give no update.
                        val hasUpdate = release.versionCode > it.currentVersionCode
                        it.copy(
                            isCheckingUpdate = false,
                            latestRelease = release,
                            updateMessage = when {
                                hasUpdate -> "Update ${release.versionName} is available"
                                // A silent check that finds no update keeps whatever message was
                                // already shown instead of announcing "up to date".
                                silent -> it.updateMessage
                                else -> "JalneNor is up to date"
                            },
                            errorMessage = null
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isCheckingUpdate = false,
                            errorMessage = if (silent) null else error.message ?: "Update check failed"
                        )
                    }
                }
        }
    }

    /**
     * The guards run in order. If no release is known yet, a visible check starts and the user
     * must tap again. A release that is not newer only reports "up to date". A download already
     * running is ignored.
     */
    fun downloadAndInstallUpdate() {
        val release = _state.value.latestRelease
        if (release == null) {
            checkForAppUpdate()
            return
        }
        if (release.versionCode <= _state.value.currentVersionCode) {
            _state.update {
                it.copy(
                    updateMessage = "JalneNor is already up to date",
                    errorMessage = null
                )
            }
            return
        }
        if (_state.value.isDownloadingUpdate) return

        viewModelScope.launch {
            _state.update {
                it.copy(
                    isDownloadingUpdate = true,
                    downloadProgress = 0f,
                    updateMessage = "Downloading update...",
                    errorMessage = null
                )
            }
            // Each progress fraction is written into state as it arrives; the success branch sets
            // it to 1f.
            repository.downloadAndroidUpdate(release) { progress ->
                _state.update { it.copy(downloadProgress = progress) }
            }.onSuccess { download ->
                _state.update {
                    // The path is saved before installation is attempted, so
                    // installDownloadedUpdate can retry after the user grants install permission.
                    it.copy(
                        isDownloadingUpdate = false,
                        downloadProgress = 1f,
                        downloadedUpdatePath = download.file.absolutePath,
                        updateMessage = "Download complete",
                        errorMessage = null
                    )
                }
                installUpdateFile(download.file)
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        isDownloadingUpdate = false,
                        updateMessage = null,
                        errorMessage = error.message ?: "Update download failed"
                    )
                }
            }
        }
    }

    /**
     * Retries installation from the saved path. A null or blank path gives an error instead.
     */
    fun installDownloadedUpdate() {
        val path = _state.value.downloadedUpdatePath
        if (path.isNullOrBlank()) {
            _state.update { it.copy(errorMessage = "No downloaded update found") }
            return
        }
        installUpdateFile(File(path))
    }

    /**
     * The value is stored first, then sync is rescheduled with the new interval and the Wi-Fi flag
     * taken from current state.
     */
    fun setSyncInterval(minutes: Int) { viewModelScope.launch {
        dataStore.edit { it[KEY_SYNC_INTERVAL] = minutes }
        rescheduleSync(minutes, _state.value.wifiOnly)
    } }

    fun setWifiOnly(enabled: Boolean) { viewModelScope.launch {
        dataStore.edit { it[KEY_WIFI_ONLY] = enabled }
        // The interval comes from state, which holds the last value the DataStore collector
        // delivered.
        rescheduleSync(_state.value.syncIntervalMinutes, enabled)
    } }

    fun setThemeMode(mode: AppThemeMode) { viewModelScope.launch {
        dataStore.edit { it[AppPreferences.KEY_THEME_MODE] = mode.value }
    } }

    /**
     * Shows a busy flag, wipes repository data and the stored last-sync time, then recomputes the
     * size shown and clears the flag.
     */
    fun clearLocalCache() { viewModelScope.launch {
        _state.update { it.copy(isClearingCache = true) }
        repository.clearAll()
        dataStore.edit { it.remove(SyncWorker.KEY_LAST_SYNC) }
        val size = repository.totalSize()
        _state.update { it.copy(storageSize = "%.1f".format(size / (1024.0 * 1024.0)), isClearingCache = false) }
    } }

    /**
     * Clears cookies and resets the server URL both in memory and in shared preferences. It then
     * wipes DataStore and cancels periodic sync. The DataStore edit runs in a coroutine, so it may
     * finish after this method returns.
     */
    fun logout() { try {
        cookieJar.clear()
        baseUrlHolder.url = "https://media-sync.example"
        sharedPrefs.edit().remove("base_url").apply()

        viewModelScope.launch {
            // Everything is cleared except the chosen theme
            dataStore.edit { prefs ->
                val themeMode = prefs[AppPreferences.KEY_THEME_MODE]
                // Clearing and restoring happen in one edit transaction, so the collector never
                // sees the theme missing. Interval and Wi-Fi return to their defaults of 60 and
                // false.
                prefs.clear()
                if (themeMode != null) {
                    prefs[AppPreferences.KEY_THEME_MODE] = themeMode
                }
            }
        }

        // Uses the same unique name that rescheduleSync enqueues under, so this stops that
        // schedule.
        workManager?.cancelUniqueWork("jalnenor_periodic_sync")
    } catch (e: Throwable) { Log.e(TAG, "logout failed", e) } }

    /**
     * Checks the file first, then install permission, and only then launches the system installer
     * through a content URI.
     */
    private fun installUpdateFile(file: File) { try {
        // A missing or zero-byte file gives an error instead of an installer that would fail.
        if (!file.exists() || file.length() <= 0L) {
            _state.update { it.copy(errorMessage = "Downloaded APK is missing") }
            return
        }
        // Without permission to install packages, this opens this app's unknown-sources settings
        // page and stops; the user then retries with installDownloadedUpdate.
        // FLAG_ACTIVITY_NEW_TASK is required because an application context, not an Activity,
        // starts the activity.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settingsIntent)
            _state.update {
                it.copy(
                    updateMessage = "Allow JalneNor to install unknown apps, then tap Install downloaded update",
                    errorMessage = null
                )
            }
            return
        }

        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws and the generic catch reports it.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI in ClipData as well lets the read-permission grant reach the
            // installer through the clip as well as the intent data.
            clipData = ClipData.newUri(
                context.contentResolver,
                "JalneNor update",
                uri
            )
        }
        context.startActivity(installIntent)
        _state.update {
            it.copy(
                updateMessage = "Opening Android installer",
                errorMessage = null
            )
        }
    } catch (_: ActivityNotFoundException) {
        // This catch handles the case where no app can handle the install intent, and shows a
        // specific message.
        _state.update { it.copy(errorMessage = "Android installer was not found") }
    } catch (e: Throwable) {
        Log.e(TAG, "installUpdateFile failed", e)
        _state.update { it.copy(errorMessage = e.message ?: "Install failed") }
    } }

    /**
     * An interval of zero or less cancels the schedule. Otherwise one unique periodic request is
     * enqueued, and the UPDATE policy changes an existing schedule in place rather than adding a
     * second one.
     */
    private fun rescheduleSync(intervalMinutes: Int, wifiOnly: Boolean) { try {
        val wm = workManager ?: return

        if (intervalMinutes <= 0) {
            wm.cancelUniqueWork("jalnenor_periodic_sync")
            return
        }

        // Wi-Fi only maps to UNMETERED, so any unmetered network satisfies it, not just Wi-Fi.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()

        // WorkManager raises periodic intervals below 15 minutes to 15, so a smaller setting does
        // not run more often.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(
            intervalMinutes.toLong(), TimeUnit.MINUTES
        )
            .addTag("jalnenor_sync")
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()

        wm.enqueueUniquePeriodicWork(
            "jalnenor_periodic_sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    } catch (e: Throwable) { Log.e(TAG, "rescheduleSync failed", e) } }

    companion object {
        private const val TAG = "SettingsVM"
        /**
         * These keys share the DataStore with the theme key, so logout's clear removes them too.
         */
        val KEY_SYNC_INTERVAL = intPreferencesKey("sync_interval_minutes")
        val KEY_WIFI_ONLY = booleanPreferencesKey("wifi_only")
    }
}

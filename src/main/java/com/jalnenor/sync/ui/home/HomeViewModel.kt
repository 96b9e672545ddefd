/*
 * Backs a paged grid of media items by keeping one HomeUiState in a StateFlow, where every action
 * writes a modified copy through update. Page loads, refresh and filter changes all call the
 * repository's fetchGifsPage with the current sort, search text, favorites flag and tag; a new
 * first-page load cancels the page and refresh jobs still running, so an answer for an older
 * filter cannot overwrite a newer one. Init starts collecting DataStore preferences and
 * WorkManager infos for the shared sync tag, schedules hourly sync, then loads page one and the
 * tag list and checks for a newer release. Selection, sharing, deletion and tag edits change the
 * loaded items only after the repository reports success, while sync and logout work through
 * WorkManager, the cookie jar and the stored base URL.
 */
package com.jalnenor.sync.ui.home

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.data.repository.MediaRepository
import com.jalnenor.sync.di.BaseUrlHolder
import com.jalnenor.sync.sync.SyncWorker
import com.jalnenor.sync.util.ShareLauncher
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    internal val repository: MediaRepository,
    private val dataStore: DataStore<Preferences>,
    private val cookieJar: PersistentCookieJar,
    private val sharedPrefs: SharedPreferences,
    private val baseUrlHolder: BaseUrlHolder,
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * The tag comes from the SavedStateHandle key "tag", so a screen opened with a tag starts
     * filtered, and the first loadFirstPage call in init already sends it.
     */
    internal val _state = MutableStateFlow(HomeUiState(activeTag = savedStateHandle.get<String>("tag")))
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * Debounce job for search; each keystroke cancels the previous one, so only the last query
     * triggers a load.
     */
    private var searchJob: Job? = null
    /**
     * Makes the release check run at most once per ViewModel instance.
     */
    private var checkedForAppUpdate = false
    /**
     * Pending delayed DataStore write of the grid size, replaced on every new size.
     */
    private var gridPersistJob: Job? = null
    // The running page loads; a new first page cancels them all, so no answer for an older
    // filter lands after it.
    private var firstPageJob: Job? = null
    /**
     * Kept so loadFirstPage can cancel a running next-page load.
     */
    private var nextPageJob: Job? = null
    /**
     * Kept so loadFirstPage, and a later refresh, can cancel an earlier refresh.
     */
    private var refreshJob: Job? = null

    /**
     * Null when WorkManager.getInstance throws; every use below checks for null first.
     */
    private var workManager: WorkManager? = null

    companion object {
        private const val TAG = "HomeVM"
        /**
         * The limit sent with every page request, for first, next and refresh loads alike.
         */
        private const val PAGE_SIZE = 40
        /**
         * Typing three letters within 300 ms of each other yields a single load, 300 ms after the
         * last letter.
         */
        private const val SEARCH_DEBOUNCE_MS = 300L
        /**
         * Lower bound for setGridCellSizeDp: a request of 50 is stored as 72.
         */
        internal const val MIN_GRID_CELL_SIZE_DP = 72
        /**
         * Upper bound for setGridCellSizeDp: a request of 200 is stored as 170.
         */
        internal const val MAX_GRID_CELL_SIZE_DP = 170
        /**
         * DataStore key under which the chosen grid cell size is persisted.
         */
        internal val KEY_GRID_CELL_SIZE = intPreferencesKey("home_grid_cell_size_dp")
    }

    init {
        try {
            // Keep WorkManager init in a try so its failure can't crash the ViewModel
            workManager = WorkManager.getInstance(context)
        } catch (e: Throwable) {
            Log.e(TAG, "WorkManager init failed", e)
        }

        // Each DataStore emission goes to PreferencesCollector with this ViewModel; if the flow
        // throws, the error is only logged, the collection ends and the state keeps its last
        // values.
        viewModelScope.launch {
            try {
                dataStore.data.collect(PreferencesCollector(this@HomeViewModel))
            } catch (e: Throwable) {
                Log.e(TAG, "dataStore.data failed", e)
            }
        }

        viewModelScope.launch {
            try {
                // With no WorkManager the safe calls skip collection entirely, and nothing is
                // launched for work infos.
                workManager?.getWorkInfosByTagFlow("jalnenor_sync")?.collect(WorkInfoCollector(this@HomeViewModel))
            } catch (e: Throwable) {
                Log.e(TAG, "workManager flow failed", e)
            }
        }

        // Schedule periodic background sync (every hour)
        viewModelScope.launch {
            try {
                // Wrapped so a scheduling failure is logged instead of escaping from init.
                schedulePeriodicSync()
            } catch (e: Throwable) {
                Log.e(TAG, "schedulePeriodicSync failed", e)
            }
        }

        // Runs with whatever the state holds now, including the saved tag; the stored grid size
        // arrives later through the DataStore collection.
        loadFirstPage()
        loadTags()
        checkForAppUpdateNotice()
    }

    /**
     * The state changes at once so the grid resizes live, but the write waits 200 ms; sizes 100,
     * 110 and 120 set within that window store only 120.
     */
    fun setGridCellSizeDp(sizeDp: Int) {
        val clamped = sizeDp.coerceIn(MIN_GRID_CELL_SIZE_DP, MAX_GRID_CELL_SIZE_DP)
        // An unchanged clamped value returns before touching the pending write, so it still
        // completes.
        if (_state.value.gridCellSizeDp == clamped) return

        _state.update { it.copy(gridCellSizeDp = clamped) }
        gridPersistJob?.cancel()
        gridPersistJob = viewModelScope.launch {
            delay(200L)
            dataStore.edit { it.setGridCellSizePreference(clamped) }
        }
    }

    /**
     * Called by the UI after showing the notice, so it appears once.
     */
    fun consumeUpdateNotice() {
        _state.update { it.copy(updateNotice = null) }
    }

    private fun checkForAppUpdateNotice() {
        // Flag is set before launching, so a second call returns even while the first check is
        // still running.
        if (checkedForAppUpdate) return
        checkedForAppUpdate = true
        viewModelScope.launch {
            try {
                // Falls back to 0 on failure, in which case any release with a positive
                // versionCode produces a notice.
                val currentVersion = currentVersionCode()
                // A failed Result becomes null through getOrNull, so fetch errors show nothing;
                // only thrown exceptions reach the catch.
                repository.fetchAndroidRelease()
                    .getOrNull()
                    ?.let { release ->
                        if (release.versionCode > currentVersion) {
                            // A release with versionCode 42 and a blank name is announced as "42".
                            val name = if (release.versionName.isNullOrBlank()) {
                                release.versionCode.toString()
                            } else {
                                release.versionName
                            }
                            _state.update {
                                it.copy(updateNotice = "JalneNor $name is available. Open Settings to update.")
                            }
                        }
                    }
            } catch (e: Throwable) {
                Log.e(TAG, "checkForAppUpdateNotice failed", e)
            }
        }
    }

    private fun currentVersionCode(): Long {
        return try {
            val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
            // PackageInfoCompat returns the long version code on every API level.
            PackageInfoCompat.getLongVersionCode(pkg)
        } catch (_: Throwable) {
            0L
        }
    }

    // --- Paging Logic ---

    fun loadFirstPage() {
        // Cancelling all three page jobs first means no answer from an older request can land
        // after this one starts.
        firstPageJob?.cancel()
        nextPageJob?.cancel()
        refreshJob?.cancel()
        firstPageJob = viewModelScope.launch {
            // The state is reset before the request, so the grid shows a loading state on page 1
            // with no leftover error.
            _state.update {
                it.copy(isLoading = true, isLoadingMore = false, isRefreshing = false, errorMessage = null, currentPage = 1)
            }
            
            // Read after the update, so the request uses the filter fields as they stand now.
            val currentState = _state.value
            // A blank or whitespace-only search is sent as null, meaning no search, and the
            // favorites filter is sent as 1 or omitted.
            val result = repository.fetchGifsPage(
                page = 1,
                limit = PAGE_SIZE,
                sort = currentState.sortOption.apiSort,
                order = null,
                search = currentState.searchQuery?.takeIf { it.isNotBlank() },
                favorite = if (currentState.showFavoritesOnly) 1 else null,
                tag = currentState.activeTag
            )

            result.onSuccess { page ->
                _state.update {
                    // Items are replaced rather than appended; hasMore is false on page 3 of 3,
                    // and also when the server reports 0 pages.
                    it.copy(
                        isLoading = false,
                        items = page.gifs,
                        currentPage = page.page,
                        totalPages = page.pages,
                        totalItems = page.total,
                        hasMore = page.page < page.pages
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, errorMessage = e.message) }
            }
        }
    }

    fun loadNextPage() {
        // The guard and the request use this snapshot; a filter change made after the call reloads
        // the first page, which cancels this one.
        val currentState = _state.value
        // The guard and the request use this snapshot; a filter change made after the call
        // reloads the first page, which cancels this one.
        if (currentState.isLoadingMore || !currentState.hasMore) return

        // The isLoadingMore flag is set inside the coroutine, not before launching it.
        nextPageJob = viewModelScope.launch {
            _state.update { it.copy(isLoadingMore = true) }
            // Computed from the snapshot: with currentPage 2 the request asks for page 3.
            val nextPage = currentState.currentPage + 1
            
            val result = repository.fetchGifsPage(
                page = nextPage,
                limit = PAGE_SIZE,
                sort = currentState.sortOption.apiSort,
                order = null,
                search = currentState.searchQuery?.takeIf { it.isNotBlank() },
                favorite = if (currentState.showFavoritesOnly) 1 else null,
                tag = currentState.activeTag
            )

            result.onSuccess { page ->
                _state.update {
                    // New page items are appended to those already shown; totalItems keeps the
                    // value from the last first-page or refresh load.
                    it.copy(
                        isLoadingMore = false,
                        items = it.items + page.gifs,
                        currentPage = page.page,
                        totalPages = page.pages,
                        hasMore = page.page < page.pages
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(isLoadingMore = false, errorMessage = e.message) }
            }
        }
    }

    /**
     * Unlike loadFirstPage, the old items stay visible while isRefreshing is set and are replaced
     * only on success; only an earlier refresh is cancelled, not a running page load.
     */
    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true) }
            
            val currentState = _state.value
            val result = repository.fetchGifsPage(
                page = 1,
                limit = PAGE_SIZE,
                sort = currentState.sortOption.apiSort,
                order = null,
                search = currentState.searchQuery?.takeIf { it.isNotBlank() },
                favorite = if (currentState.showFavoritesOnly) 1 else null,
                tag = currentState.activeTag
            )

            result.onSuccess { page ->
                _state.update {
                    it.copy(
                        isRefreshing = false,
                        items = page.gifs,
                        currentPage = page.page,
                        totalPages = page.pages,
                        totalItems = page.total,
                        hasMore = page.page < page.pages,
                        errorMessage = null
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(isRefreshing = false, errorMessage = e.message) }
            }
        }
    }

    // --- Filter / Sort ---

    fun onSearchQueryChange(query: String) {
        // The query is stored right away so the text field shows it, while the load waits for the
        // debounce.
        _state.update { it.copy(searchQuery = query) }
        
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            // Runs after the delay, so loadFirstPage reads the latest query from the state.
            loadFirstPage() // Reset paging for new search term
        }
    }

    fun setSortOption(option: SortOption) {
        // Selecting the current sort again returns early without reloading.
        if (_state.value.sortOption == option) return
        _state.update { it.copy(sortOption = option) }
        loadFirstPage() // Reset paging for new sort
    }

    fun toggleFavoritesFilter() {
        // When turned on, the following load sends favorite = 1.
        _state.update { it.copy(showFavoritesOnly = !it.showFavoritesOnly) }
        loadFirstPage()
    }

    // --- Tag Filter ---

    fun loadTags() {
        // A failure is ignored and the previous tag list stays in place.
        viewModelScope.launch {
            repository.getAllTagsWithCounts().onSuccess { tags ->
                _state.update { it.copy(allTags = tags) }
            }
        }
    }

    fun setTagFilter(tag: String?) {
        // The tag cloud clears the filter with "", which must become no filter at all.
        _state.update { it.copy(activeTag = tag?.ifEmpty { null }) }
        loadFirstPage()
    }

    fun addTagToItem(id: Int, tag: String) {
        // Surrounding spaces are trimmed, and a tag of only spaces is ignored without calling the
        // server.
        val cleanTag = tag.trim()
        if (cleanTag.isBlank()) return
        viewModelScope.launch {
            // The item's tags are replaced with the list the server returns, and loadTags then
            // refreshes the tag counts.
            repository.addTag(id, cleanTag).onSuccess { tags ->
                _state.update { s ->
                    s.copy(items = s.items.map { if (it.id == id) it.copy(tags = tags) else it })
                }
                loadTags()
            }.onFailure { e ->
                _state.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    // --- Actions ---

    fun toggleFavorite(id: Int) {
        viewModelScope.launch {
            // The item takes the value returned by the server rather than flipping locally; a
            // failure leaves the item unchanged and sets no error.
            repository.toggleFavorite(id).onSuccess { newFav ->
                _state.update { s ->
                    s.copy(items = s.items.map {
                        if (it.id == id) it.copy(isFavorite = newFav) else it
                    })
                }
            }
        }
    }

    fun deleteItem(id: Int) {
        viewModelScope.launch {
            // Only on success is the item removed from the loaded list and the total lowered by
            // one.
            repository.deleteFromServer(id).onSuccess {
                _state.update { s ->
                    s.copy(
                        items = s.items.filter { it.id != id },
                        totalItems = s.totalItems - 1
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    fun bulkDelete() {
        // The ids are snapshotted before launching, so selection changes during the request do not
        // alter which items are removed.
        val ids = _state.value.selectedIds.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // On success the removed items leave the list, the total drops by the number of ids,
            // and selection mode ends.
            repository.bulkDeleteFromServer(ids).onSuccess {
                _state.update { s ->
                    s.copy(
                        items = s.items.filter { it.id !in ids },
                        totalItems = s.totalItems - ids.size,
                        isSelectionMode = false,
                        selectedIds = emptySet()
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    fun bulkFavorite() {
        val ids = _state.value.selectedIds.toList()
        if (ids.isEmpty()) return
        // Passes the snapshot to the bulkFavorite overload that takes a list.
        viewModelScope.launch { bulkFavorite(ids) }
    }

    // --- Selection ---

    fun enterSelectionMode(id: Int? = null) {
        // The menu enters with nothing selected, the action sheet with its item.
        _state.update { it.copy(isSelectionMode = true, selectedIds = setOfNotNull(id)) }
    }

    fun selectAll() {
        // Selects only the items loaded so far, not every page on the server.
        _state.update { s -> s.copy(isSelectionMode = true, selectedIds = s.items.map { it.id }.toSet()) }
    }

    fun invertSelection() {
        _state.update { s ->
            val newSet = s.items.map { it.id }.toSet() - s.selectedIds
            // As in toggleSelection, an empty selection ends selection mode.
            if (newSet.isEmpty()) s.copy(isSelectionMode = false, selectedIds = emptySet())
            else s.copy(selectedIds = newSet)
        }
    }

    fun toggleSelection(id: Int) {
        _state.update { s ->
            val newSet = s.selectedIds.toMutableSet()
            // Adds the id if absent and removes it if present.
            if (newSet.contains(id)) newSet.remove(id) else newSet.add(id)
            // Removing the last selected id ends selection mode.
            if (newSet.isEmpty()) {
                s.copy(isSelectionMode = false, selectedIds = emptySet())
            } else {
                s.copy(selectedIds = newSet)
            }
        }
    }

    fun clearSelection() {
        _state.update { it.copy(isSelectionMode = false, selectedIds = emptySet()) }
    }

    fun toggleSearchMode() {
        // Read before the update, so it records whether search was open when the call was made.
        val closing = _state.value.isSearchMode
        _state.update { it.copy(isSearchMode = !closing) }
        if (closing) {
            // Closing search drops the query, so the grid goes back to the unfiltered list.
            searchJob?.cancel()
            // Set to "", which the page request sends as no search.
            _state.update { it.copy(searchQuery = "") }
            loadFirstPage()
        }
    }

    fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }

    fun getBaseUrl(): String = baseUrlHolder.url

    /** Item to its grid thumbnail URL, against the current server URL. */
    val gifResolver: (GifItem) -> String = { item ->
        repository.serverUrl(
            when {
                // WebP items always use the original URL. The name is matched case-insensitively,
                // so "clip.WEBP" also counts.
                item.originalName.endsWith(".webp", ignoreCase = true) -> item.url
                // For non-WebP items the optimized URL is preferred, then the thumbnail, then the
                // original, each only when not blank.
                !item.optimizedUrl.isNullOrBlank() -> item.optimizedUrl
                !item.thumbnailUrl.isNullOrBlank() -> item.thumbnailUrl
                else -> item.url
            },
        )
    }

    /**
     * Downloads the item's share file to the cache and hands it to [ShareLauncher].
     * Does nothing while another share is in progress.
     */
    fun shareItem(item: GifItem, whatsappOnly: Boolean = false) {
        viewModelScope.launch {
            // The check runs before the try, so a share turned away here leaves the running one's
            // isSharing to its own finally block.
            if (_state.value.isSharing) return@launch
            // Every path out of the try, including cancellation, reaches the finally block and
            // clears isSharing.
            try {
                _state.update { it.copy(isSharing = true, errorMessage = null) }

                // Trimming trailing slashes from the base URL keeps the path from starting with a
                // double slash.
                val shareUrl = "${baseUrlHolder.url.trimEnd('/')}/api/gifs/${item.id}/share-file"
                // A failed download sets the message here; only exceptions thrown by the call or
                // the launcher reach the catch.
                repository.downloadShareFileToCache(shareUrl, item)
                    .onSuccess { file ->
                        ShareLauncher.start(
                            context = context,
                            file = file,
                            whatsappOnly = whatsappOnly,
                            chooserTitle = "Share media",
                        )
                    }
                    .onFailure { e ->
                        _state.update { it.copy(errorMessage = "Share failed: ${e.message ?: "download failed"}") }
                    }
            } catch (e: Exception) {
                Log.e(TAG, "shareItem failed", e)
                _state.update { it.copy(errorMessage = "Share failed: ${e.message}") }
            } finally {
                _state.update { it.copy(isSharing = false) }
            }
        }
    }

    /** Shares every selected item at once, downloading each share file as [shareItem] does. */
    fun selectionShare() {
        // Only loaded items are shared, in grid order; selected ids with no loaded item are
        // skipped.
        val selected = _state.value.items.filter { it.id in _state.value.selectedIds }
        if (selected.isEmpty()) return
        viewModelScope.launch {
            if (_state.value.isSharing) return@launch
            try {
                _state.update { it.copy(isSharing = true, errorMessage = null) }
                // Files download one at a time, and getOrThrow makes the first failure abort the
                // whole share, so no chooser opens.
                val files = selected.map { item ->
                    val shareUrl = "${baseUrlHolder.url.trimEnd('/')}/api/gifs/${item.id}/share-file"
                    repository.downloadShareFileToCache(shareUrl, item).getOrThrow()
                }
                ShareLauncher.start(context = context, files = files, chooserTitle = "Share media")
            } catch (e: Exception) {
                Log.e(TAG, "selectionShare failed", e)
                _state.update { it.copy(errorMessage = "Share failed: ${e.message}") }
            } finally {
                _state.update { it.copy(isSharing = false) }
            }
        }
    }

    /**
     * Only the failure paths in this method clear isSyncing.
     */
    fun syncNow() {
        if (_state.value.isSyncing) return // Already syncing
        // Set before the request is built, so a second tap returns at the check above.
        _state.update { it.copy(isRefreshing = false, isSyncing = true, errorMessage = null) }
        try {
            val wm = workManager
            if (wm == null) {
                // Without WorkManager the flag is cleared again and the user gets an error.
                _state.update { it.copy(isSyncing = false, errorMessage = "Sync unavailable") }
                return
            }
            // Expedited one-time run with the shared sync tag
            val oneTime = OneTimeWorkRequestBuilder<SyncWorker>()
                .addTag("jalnenor_sync")
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // With KEEP, a "jalnenor_sync_now" request that is still pending or running wins, and
            // this one is dropped.
            wm.enqueueUniqueWork("jalnenor_sync_now", ExistingWorkPolicy.KEEP, oneTime)
        } catch (e: Throwable) {
            // Any failure while building or enqueueing clears isSyncing and shows the exception
            // message.
            Log.e(TAG, "syncNow failed", e)
            _state.update { it.copy(isSyncing = false, errorMessage = e.message) }
        }
    }

    fun logout() {
        try {
            // Clears the stored cookies and resets the server URL both in memory and in
            // SharedPreferences.
            cookieJar.clear()
            baseUrlHolder.url = BaseUrlHolder.DEFAULT_URL
            sharedPrefs.edit().remove("base_url").apply()
            // Reset the datastore too, keeping the theme
            viewModelScope.launch { dataStore.edit { it.clearPreservingThemeMode() } }
            // Stop periodic background sync
            workManager?.cancelUniqueWork("jalnenor_periodic_sync")
        } catch (e: Throwable) {
            Log.e(TAG, "logout failed", e)
        }
    }

    /**
     * Returns without scheduling when WorkManager is unavailable.
     */
    private fun schedulePeriodicSync() {
        val wm = workManager ?: return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // The request runs hourly, only with a connected network, and retries with exponential
        // backoff starting at 5 minutes.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(
            1, TimeUnit.HOURS
        )
            .addTag("jalnenor_sync")
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                5, TimeUnit.MINUTES
            )
            .build()
        // KEEP leaves an existing periodic request untouched, so creating this ViewModel again
        // does not reset the schedule.
        wm.enqueueUniquePeriodicWork(
            "jalnenor_periodic_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}

/*
 * Holds the state of a swipeable GIF viewer and exposes it as a StateFlow for the screen to
 * collect. On creation it reads the gifId, index and tag navigation arguments, loads up to 500
 * GIFs for the tag and opens on the requested one. If that GIF is missing from the page, it loads
 * just that GIF as a one-item list. The other methods act on whichever item currentIndex points
 * at: paging, favoriting, deleting and sharing. The URL helpers turn relative server paths into
 * absolute URLs using the configured base URL.
 */
package com.jalnenor.sync.ui.viewer

import android.content.Context
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.data.repository.MediaRepository
import com.jalnenor.sync.di.BaseUrlHolder
import com.jalnenor.sync.util.ShareLauncher
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ViewerViewModel @Inject constructor(
    private val repository: MediaRepository,
    private val baseUrlHolder: BaseUrlHolder,
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    companion object {
        private const val TAG = "ViewerVM"
    }

    private val _state = MutableStateFlow(ViewerUiState())
    val state: StateFlow<ViewerUiState> = _state.asStateFlow()

    /**
     * A missing argument gives 0, so the lookup below finds nothing unless some GIF has id 0.
     */
    private val gifId: Int = savedStateHandle["gifId"] ?: 0
    private val startIndex: Int = savedStateHandle["index"] ?: 0
    /**
     * A blank tag counts as no tag, so the page is not filtered.
     */
    private val activeTag: String? = savedStateHandle.get<String>("tag")?.takeIf { it.isNotBlank() }

    init {
        loadItems()
    }

    private fun loadItems() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }

            // Only the first page of 500 is searched, so a GIF further down the list falls back to
            // the single-item fetch.
            repository.fetchGifsPage(1, 500, tag = activeTag)
                .onSuccess { data ->
                    val idx = data.gifs.indexOfFirst { it.id == gifId }
                    // Both currentIndex and scrollIndex start at the found position, so the pager
                    // opens on the requested GIF.
                    if (idx >= 0) {
                        _state.update {
                            it.copy(
                                items = data.gifs,
                                currentIndex = idx,
                                scrollIndex = idx,
                                isLoading = false,
                            )
                        }
                    } else {
                        // GIF not in the loaded page — fetch it directly
                        repository.fetchGif(gifId).onSuccess { item ->
                            _state.update {
                                it.copy(
                                    items = listOf(item),
                                    currentIndex = 0,
                                    scrollIndex = 0,
                                    isLoading = false,
                                )
                            }
                        }.onFailure { e ->
                            _state.update { it.copy(isLoading = false, error = e.message) }
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    /**
     * Records a swipe made in the pager without changing scrollIndex.
     */
    fun onPageChanged(index: Int) {
        _state.update { it.copy(currentIndex = index) }
    }

    fun goPrevious() {
        _state.update { s ->
            if (s.items.size <= 1) return@update s
            // This wraps around: at index 0 of 5 items, floorMod(-1, 5) gives 4, the last item.
            // Lists of 0 or 1 items are left unchanged.
            s.copy(currentIndex = Math.floorMod(s.currentIndex - 1, s.items.size))
        }
    }

    fun goNext() {
        _state.update { s ->
            if (s.items.size <= 1) return@update s
            // Wraps forward: from index 4 of 5 items, floorMod(5, 5) gives 0.
            s.copy(currentIndex = Math.floorMod(s.currentIndex + 1, s.items.size))
        }
    }

    fun toggleOverlays() {
        _state.update { it.copy(showOverlays = !it.showOverlays) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    fun toggleFavorite() {
        val item = currentItem() ?: return
        viewModelScope.launch {
            // The item is matched by id, not by index, so the right entry changes even if the list
            // or position changed during the request.
            repository.toggleFavorite(item.id).onSuccess { fav ->
                _state.update { s ->
                    s.copy(items = s.items.map { if (it.id == item.id) it.copy(isFavorite = fav) else it })
                }
            }
        }
    }

    fun deleteItem(onDeleted: () -> Unit) {
        val item = currentItem() ?: return
        viewModelScope.launch {
            repository.deleteFromServer(item.id).onSuccess {
                // This reads the list after the request finishes, so changes made while it was in
                // flight are kept.
                val newItems = _state.value.items.filter { it.id != item.id }
                // When the last item is deleted, the caller's callback runs and the state is left
                // as it was.
                if (newItems.isEmpty()) {
                    onDeleted()
                } else {
                    // This clamps the position: deleting index 2 from 3 items leaves 2, whose
                    // lastIndex is 1, so the index becomes 1.
                    val newIndex = _state.value.currentIndex.coerceAtMost(newItems.lastIndex)
                    _state.update { it.copy(items = newItems, currentIndex = newIndex) }
                }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun shareItem(whatsappOnly: Boolean = false) {
        val item = currentItem() ?: return
        viewModelScope.launch {
            // A second share request while one is running returns without doing anything.
            if (_state.value.isSharing) return@launch
            try {
                _state.update { it.copy(isSharing = true, error = null) }
                val baseUrl = baseUrlHolder.url.trimEnd('/')
                // The base URL is stripped of trailing slashes so the path joins with a single
                // slash.
                val shareUrl = "$baseUrl/api/gifs/${item.id}/share-file"
                repository.downloadShareFileToCache(shareUrl, item)
                    .onSuccess { file ->
                        ShareLauncher.start(context, file, whatsappOnly, "Share via")
                    }
                    .onFailure { e ->
                    _state.update { it.copy(error = "Share failed: ${e.message ?: "download failed"}") }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Share failed", e)
                _state.update { it.copy(error = "Share failed: ${e.message}") }
            } finally {
                // This runs on success, failure and exception, so the share button is always
                // re-enabled.
                _state.update { it.copy(isSharing = false) }
            }
        }
    }

    /**
     * Returns null when the list is empty or the index is out of range, and every action then
     * exits early.
     */
    fun currentItem(): GifItem? = _state.value.items.getOrNull(_state.value.currentIndex)

    fun getFullUrl(item: GifItem): String {
        val base = baseUrlHolder.url.trimEnd('/')
        // Any path starting with "http", including https, is used as is, and any other path is
        // appended to the base URL.
        return if (item.url.startsWith("http")) item.url else "$base${item.url}"
    }

    /** HD preview URL — optimized copy when available, otherwise original. */
    fun getDisplayUrl(item: GifItem): String {
        val base = baseUrlHolder.url.trimEnd('/')
        // A blank optimized URL counts as absent.
        val path = item.optimizedUrl?.takeIf { it.isNotBlank() } ?: item.url
        return if (path.startsWith("http")) path else "$base$path"
    }

    fun hasOptimizedPreview(item: GifItem): Boolean = !item.optimizedUrl.isNullOrBlank()

    /** Thumbnail URL, falling back to the optimized copy, then the original. */
    fun getThumbnailUrl(item: GifItem): String {
        val base = baseUrlHolder.url.trimEnd('/')
        // The thumbnail is tried first, then the optimized copy, and the original URL is used
        // last.
        val path = item.thumbnailUrl.takeIf { it.isNotBlank() }
            ?: item.optimizedUrl?.takeIf { it.isNotBlank() }
            ?: item.url
        return if (path.startsWith("http")) path else "$base$path"
    }
}

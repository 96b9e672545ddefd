/*
 * Runs a paged, filterable media list screen backed by the API, and also saves a chosen item and
 * builds image URLs for it. All screen state lives in one immutable RabaDumpUiState inside a
 * StateFlow, and each action swaps it via update. The first page loads on construction, loadMore
 * appends pages by offset, and setFilter reloads from offset zero. Successful list answers for a
 * filter that is no longer picked are not merged in. Failures clear the matching loading flag, and
 * loadMedia and save failures also set a message in error or saveMessage.
 */
package com.jalnenor.sync.ui.rabadump

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnenor.sync.data.api.JalneNorApi
import com.jalnenor.sync.data.api.RabaDumpItem
import com.jalnenor.sync.data.api.RabaDumpSaveRequest
import com.jalnenor.sync.di.BaseUrlHolder
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.URLEncoder
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RabaDumpViewModel @Inject constructor(
    private val api: JalneNorApi,
    private val baseUrlHolder: BaseUrlHolder
) : ViewModel() {

    companion object {
        private const val TAG = "RabaDumpVM"
        /**
         * Each request asks for this many items; hasMore compares the items held with the server's
         * total.
         */
        private const val PAGE_SIZE = 60
    }

    private val _state = MutableStateFlow(RabaDumpUiState())
    val state: StateFlow<RabaDumpUiState> = _state.asStateFlow()

    init {
        loadMedia()
    }

    fun loadMedia() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // An answer that arrives after another filter was picked is dropped; that filter's
            // own load fills the list.
            val filter = _state.value.filter
            try {
                val resp = api.getRabaDumpMedia(
                    limit = PAGE_SIZE,
                    offset = 0,
                    filter = filter.apiValue
                )
                if (resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    _state.update {
                        // For example, with a total of 150, the first page of 60 gives hasMore
                        // true, since 60 < 150.
                        if (it.filter != filter) it else it.copy(
                            isLoading = false,
                            items = body.media,
                            total = body.total,
                            lastFetch = body.lastFetch,
                            hasMore = body.media.size < body.total
                        )
                    }
                } else {
                    _state.update { it.copy(isLoading = false, error = "Failed: ${resp.code()}") }
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadMedia failed", e)
                _state.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    fun loadMore() {
        // The offset and filter for the request come from this snapshot, taken before the
        // coroutine starts.
        val s = _state.value
        // Skips the call while a page is in flight or after the last page has arrived.
        if (s.isLoadingMore || !s.hasMore) return
        viewModelScope.launch {
            _state.update { it.copy(isLoadingMore = true) }
            try {
                val resp = api.getRabaDumpMedia(
                    limit = PAGE_SIZE,
                    offset = s.items.size,
                    filter = s.filter.apiValue
                )
                if (resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    _state.update {
                        // A page for a filter that is no longer picked is dropped.
                        if (it.filter != s.filter) it.copy(isLoadingMore = false) else it.copy(
                            isLoadingMore = false,
                            items = it.items + body.media,
                            hasMore = it.items.size + body.media.size < body.total
                        )
                    }
                } else {
                    _state.update { it.copy(isLoadingMore = false) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadMore failed", e)
                _state.update { it.copy(isLoadingMore = false) }
            }
        }
    }

    fun setFilter(filter: RabaDumpFilter) {
        // Picking the filter already shown does nothing, so it does not refetch.
        if (_state.value.filter == filter) return
        // The filter must be stored first, because loadMedia reads it from state. The old items
        // stay visible until the new page replaces them.
        _state.update { it.copy(filter = filter) }
        loadMedia()
    }

    fun selectItem(item: RabaDumpItem?) {
        // Clears any earlier save result, so it is not shown against a newly selected item.
        _state.update { it.copy(selectedItem = item, saveMessage = null) }
    }

    fun saveToJalneNor(item: RabaDumpItem) {
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, saveMessage = null) }
            try {
                val resp = api.saveRabaDumpItem(RabaDumpSaveRequest(url = item.url))
                if (resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    // The HTTP call can succeed while the server still reports failure. In that
                    // case its error text is shown, or "Save failed" if there is none.
                    if (body.success) {
                        _state.update {
                            it.copy(isSaving = false, saveMessage = "Saved: ${body.name}")
                        }
                    } else {
                        _state.update {
                            it.copy(isSaving = false, saveMessage = body.error ?: "Save failed")
                        }
                    }
                } else {
                    _state.update { it.copy(isSaving = false, saveMessage = "Failed: ${resp.code()}") }
                }
            } catch (e: Exception) {
                Log.e(TAG, "saveToJalneNor failed", e)
                // If the exception has no message, saveMessage stays null and no result is shown.
                _state.update { it.copy(isSaving = false, saveMessage = e.message) }
            }
        }
    }

    fun clearError() { _state.update { it.copy(error = null) } }
    fun clearSaveResult() { _state.update { it.copy(saveMessage = null) } }

    fun getThumbnailUrl(item: RabaDumpItem): String {
        // Trailing slashes are trimmed so the joined path has no double slash. The item URL is
        // form-encoded so it survives as a single query value.
        val base = baseUrlHolder.url.trimEnd('/')
        return "$base/api/rabadump/img?v=2&url=${URLEncoder.encode(item.url, "UTF-8")}"
    }

    fun getFullUrl(item: RabaDumpItem): String {
        val base = baseUrlHolder.url.trimEnd('/')
        // Same address as the thumbnail, with full=1 appended.
        return "$base/api/rabadump/img?v=2&url=${URLEncoder.encode(item.url, "UTF-8")}&full=1"
    }
}

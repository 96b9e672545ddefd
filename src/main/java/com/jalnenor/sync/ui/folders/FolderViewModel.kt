/*
 * Drives a folder browser through a single StateFlow of FolderUiState that holds the current
 * folder, its subfolders, its media and the breadcrumb trail. Each navigation call edits the
 * breadcrumbs first and then calls loadFolder. loadFolder cancels any running load, then fetches
 * the subfolders followed by the first media page. The root is loaded when the view model is
 * created.
 */
package com.jalnenor.sync.ui.folders

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnenor.sync.data.db.FolderEntity
import com.jalnenor.sync.data.repository.FolderRepository
import com.jalnenor.sync.data.repository.MediaRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class FolderViewModel @Inject constructor(
    private val folderRepository: FolderRepository,
    private val mediaRepository: MediaRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(FolderUiState())
    val state: StateFlow<FolderUiState> = _state.asStateFlow()

    // The running load; opening another folder cancels it, so its late answers can't land there.
    private var loadJob: Job? = null

    init {
        // Starts at the root, matching the default single Root breadcrumb.
        loadFolder(null)
    }

    fun loadFolder(folderId: Int?) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // isLoading is cleared only by the media result; a folder-list failure is logged and
            // shows no subfolders.
            _state.update { it.copy(currentFolderId = folderId, isLoading = true, error = null) }

            // Load subfolders of the current folder
            folderRepository.fetchFolders(folderId).onSuccess { items ->
                _state.update { it.copy(folders = items) }
            }.onFailure { e ->
                Log.e(TAG, "Load folders failed", e)
                // Clears the list so the previous folder's subfolders don't stay on screen.
                _state.update { it.copy(folders = emptyList()) }
            }

            // Load the first page of GIFs in the current folder
            mediaRepository.fetchGifsPage(page = 1, limit = 100, folderId = folderId)
                .onSuccess { result ->
                    _state.update { it.copy(media = result.gifs, isLoading = false) }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message, isLoading = false) }
                }
        }
    }

    fun navigateToFolder(folder: FolderEntity) {
        _state.update {
            // Appends the opened folder before loading it, so [Root, A] plus B becomes [Root, A,
            // B].
            it.copy(breadcrumbs = it.breadcrumbs + BreadcrumbItem(id = folder.id, name = folder.name))
        }
        loadFolder(folder.id)
    }

    fun navigateToBreadcrumb(item: BreadcrumbItem) {
        _state.update {
            // indexOf matches by data-class equality on both id and name, and takes the first
            // match if a crumb repeats.
            val index = it.breadcrumbs.indexOf(item)
            // Truncates after the chosen crumb: in [Root, A, B], picking A (index 1) keeps
            // subList(0, 2) = [Root, A]. An item not in the trail leaves the trail unchanged.
            if (index >= 0) it.copy(breadcrumbs = it.breadcrumbs.subList(0, index + 1)) else it
        }
        // The folder is loaded even when the item wasn't found in the trail.
        loadFolder(item.id)
    }

    fun getBaseUrl(): String = mediaRepository.getBaseUrl()

    fun navigateUp(): Boolean {
        val currentBreadcrumbs = _state.value.breadcrumbs
        // With only the root crumb left there is no parent, and false reports that nothing was
        // navigated.
        if (currentBreadcrumbs.size <= 1) return false
        // The parent is the second-to-last crumb, such as A in [Root, A, B].
        val parentItem = currentBreadcrumbs[currentBreadcrumbs.size - 2]
        navigateToBreadcrumb(parentItem)
        return true
    }

    companion object {
        private const val TAG = "FolderVM"
    }
}

/*
 * Holds the state of an upload screen in one StateFlow, and every change replaces it through a
 * copy inside update. On creation it loads folders with a null argument. addFiles reads each
 * picked content URI's name, size and MIME type and appends them to the selection. startUpload
 * sends the selected files one by one as multipart parts, with the optional target folder id as a
 * text part, and collects a result line per file. consumeUploadedFirstId clears the first uploaded
 * id once it is handled, and reset clears everything except the folder list.
 */
package com.jalnenor.sync.ui.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnenor.sync.data.repository.FolderRepository
import com.jalnenor.sync.data.repository.MediaRepository
import com.jalnenor.sync.util.ContentUriRequestBody
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@HiltViewModel
class UploadViewModel @Inject constructor(
    private val mediaRepository: MediaRepository,
    private val folderRepository: FolderRepository,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(UploadUiState())
    val state = _state.asStateFlow()

    init {
        loadFolders()
    }

    private fun loadFolders() {
        viewModelScope.launch {
            // On failure nothing is written, so folders keeps its default from UploadUiState.
            folderRepository.fetchFolders(null).onSuccess { folders ->
                _state.update { it.copy(folders = folders) }
            }
        }
    }

    fun addFiles(uris: List<Uri>) {
        // mapNotNull drops any URI whose lookup throws, so one bad pick is logged and skipped
        // while the other files are still added.
        val files = uris.mapNotNull { uri ->
            try {
                // These defaults stay when the cursor is null or empty or lacks a column, giving
                // name "unknown" and size 0.
                var name = "unknown"
                var size = 0L
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                        // The elvis keeps "unknown" when the column exists but holds null.
                        if (nameIdx >= 0) name = cursor.getString(nameIdx) ?: name
                        if (sizeIdx >= 0) size = cursor.getLong(sizeIdx)
                    }
                }
                val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
                SelectedFile(uri = uri, name = name, size = size, mimeType = mimeType)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read file info: $uri", e)
                null
            }
        }
        // This appends rather than replaces, so repeated calls accumulate and the same URI can be
        // listed twice.
        _state.update { it.copy(selectedFiles = it.selectedFiles + files) }
    }

    fun removeFile(index: Int) {
        _state.update {
            val mutable = it.selectedFiles.toMutableList()
            // removeAt throws for an index outside the current list, and the index follows the
            // present selectedFiles order.
            mutable.removeAt(index)
            it.copy(selectedFiles = mutable)
        }
    }

    fun setTargetFolder(folderId: Int?) {
        _state.update { it.copy(targetFolderId = folderId) }
    }

    fun startUpload() {
        // This snapshot is taken before launching, so files added or removed during the upload do
        // not change this run.
        val files = _state.value.selectedFiles
        if (files.isEmpty()) return

        viewModelScope.launch {
            _state.update {
                it.copy(
                    isUploading = true,
                    progress = 0,
                    total = files.size,
                    uploadResults = emptyList(),
                    uploadComplete = false,
                    firstSuccess = null,
                )
            }

            val results = mutableListOf<String>()
            var firstId: Int? = null

            for ((index, file) in files.withIndex()) {
                // progress is the index of the file being sent, for example 0 for the first of 3,
                // and it reaches 3 only in the final update.
                _state.update { it.copy(progress = index) }

                try {
                    val mediaType = file.mimeType.toMediaTypeOrNull()
                    val requestBody = ContentUriRequestBody(context, file.uri, mediaType)
                    val part = MultipartBody.Part.createFormData(
                        "file",
                        file.name,
                        requestBody,
                    )

                    // The folder is read again for each file, so changing it mid-run affects the
                    // remaining files; when it is null, folderIdBody is null too.
                    val folderId = _state.value.targetFolderId
                    val folderIdBody = folderId?.toString()?.toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )

                    mediaRepository.upload(part, folderIdBody)
                        .onSuccess { result ->
                            if (firstId == null) firstId = result.id
                            // A success is marked only by the ": OK" suffix, which the search for
                            // failures below relies on.
                            results.add("${file.name}: OK")
                        }
                        .onFailure { e ->
                            results.add("${file.name}: ${e.message}")
                        }
                } catch (e: Exception) {
                    // Errors thrown while building the parts are recorded in the same format, and
                    // a null message yields "name: null".
                    results.add("${file.name}: ${e.message}")
                }
            }

            _state.update {
                it.copy(
                    isUploading = false,
                    progress = files.size,
                    uploadResults = results,
                    uploadedFirstId = firstId,
                    uploadComplete = true,
                    // Without an uploaded id, surface the first result that did not succeed
                    firstSuccess = if (firstId == null) {
                        results.find { r -> !r.endsWith(": OK") }
                    } else null,
                )
            }
        }
    }

    /**
     * Clearing the id after the UI acts on it keeps the same id from being handled again on later
     * collections.
     */
    fun consumeUploadedFirstId() {
        _state.update { it.copy(uploadedFirstId = null) }
    }

    fun reset() {
        // The folders are kept so that reset does not need another fetch.
        _state.update { UploadUiState(folders = it.folders) }
    }

    companion object {
        private const val TAG = "UploadVM"
    }
}

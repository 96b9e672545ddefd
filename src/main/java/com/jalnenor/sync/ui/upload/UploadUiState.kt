package com.jalnenor.sync.ui.upload

import com.jalnenor.sync.data.db.FolderEntity

/**
 * progress counts finished files out of total. firstSuccess holds the first failed result line
 * when nothing was uploaded.
 */
data class UploadUiState(
    val folders: List<FolderEntity> = emptyList(),
    val selectedFiles: List<SelectedFile> = emptyList(),
    val targetFolderId: Int? = null, // null = root
    val isUploading: Boolean = false,
    val progress: Int = 0,
    val total: Int = 0,
    val uploadResults: List<String> = emptyList(),
    val uploadComplete: Boolean = false,
    val firstSuccess: String? = null,
    val uploadedFirstId: Int? = null,
)

/*
 * Holds everything the folder screen shows at once; the defaults describe the root with a single
 * Root breadcrumb, empty lists, no error and nothing loading.
 */
package com.jalnenor.sync.ui.folders

import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.data.db.FolderEntity

data class FolderUiState(
    val currentFolderId: Int? = null,
    val folders: List<FolderEntity> = emptyList(),
    val media: List<GifItem> = emptyList(),
    val breadcrumbs: List<BreadcrumbItem> = listOf(BreadcrumbItem(id = null, name = "Root")),
    val isLoading: Boolean = false,
    val error: String? = null,
)

/*
 * Holds one immutable snapshot of the home screen: the loaded GIF items, busy flags, search, sort
 * and favourite filters, paging counters, tags, grid size and selection.
 */
package com.jalnenor.sync.ui.home

import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.data.api.TagInfo

/**
 * Every field is a val with a default, so HomeUiState() is page 1 of 1 with no items and "Never"
 * synced, and updates come from copy().
 */
data class HomeUiState(
    val items: List<GifItem> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val isSyncing: Boolean = false,
    val isSharing: Boolean = false,
    val errorMessage: String? = null,
    val isSearchMode: Boolean = false,
    val searchQuery: String = "",
    val sortOption: SortOption = SortOption.NEWEST,
    val showFavoritesOnly: Boolean = false,
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val totalItems: Int = 0,
    val hasMore: Boolean = false,
    val lastSync: String = "Never",
    val activeTag: String? = null,
    val allTags: List<TagInfo> = emptyList(),
    val gridCellSizeDp: Int = 100,
    val updateNotice: String? = null,
    val isSelectionMode: Boolean = false,
    val selectedIds: Set<Int> = emptySet(),
)

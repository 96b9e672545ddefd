/*
 * Immutable state for the paged media list: loaded items, active filter, paging counters, the
 * selected item and save progress.
 */
package com.jalnenor.sync.ui.rabadump

import com.jalnenor.sync.data.api.RabaDumpItem

/**
 * isLoading and isLoadingMore are separate flags, and the filter starts at ALL.
 */
data class RabaDumpUiState(
    val items: List<RabaDumpItem> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val filter: RabaDumpFilter = RabaDumpFilter.ALL,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val lastFetch: String? = null,
    val selectedItem: RabaDumpItem? = null,
    val isSaving: Boolean = false,
    val saveMessage: String? = null
)

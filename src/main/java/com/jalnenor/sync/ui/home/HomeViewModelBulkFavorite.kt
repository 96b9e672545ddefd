package com.jalnenor.sync.ui.home

import kotlinx.coroutines.flow.update
import kotlin.collections.emptySet

internal suspend fun HomeViewModel.bulkFavorite(ids: List<Int>) {
    // Each id is toggled, so already-favorited items become unfavorited.
    for (id in ids) {
        repository.toggleFavorite(id)
    }
    refresh()
    _state.update { it.copy(isSelectionMode = false, selectedIds = emptySet()) }
}

package com.jalnenor.sync.ui.home

import kotlinx.coroutines.flow.update
import kotlin.collections.emptySet

internal suspend fun HomeViewModel.bulkFavorite(ids: List<Int>) {
    // Only ids not yet favorited are toggled, so already-favorited items stay favorites.
    for (id in ids) {
        if (_state.value.items.find { it.id == id }?.isFavorite != true) repository.toggleFavorite(id)
    }
    refresh()
    _state.update { it.copy(isSelectionMode = false, selectedIds = emptySet()) }
}

package com.jalnenor.sync.ui.viewer

import com.jalnenor.sync.data.api.GifItem

data class ViewerUiState(
    val items: List<GifItem> = emptyList(),
    val currentIndex: Int = 0,
    // The index the item was opened at once loading finishes; the screen starts its page there.
    val scrollIndex: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val showOverlays: Boolean = true,
    val isSharing: Boolean = false,
)

package com.jalnenor.sync.ui.viewer

import com.jalnenor.sync.data.api.GifItem

/**
 * One page on screen: the current one, or its neighbour sliding in during a swipe. Only the current
 * page reacts to taps and plays.
 */
internal data class VisibleMediaPage(
    val item: GifItem,
    val isCurrent: Boolean,
)

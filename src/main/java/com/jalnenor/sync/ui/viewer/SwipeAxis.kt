package com.jalnenor.sync.ui.viewer

/**
 * Internal, so detectViewerSwipes and ViewerScreen share it.
 */
internal enum class SwipeAxis {
    Horizontal,
    Vertical
}

package com.jalnenor.sync.ui.viewer

/**
 * Being private and top-level, this enum is visible only inside this file.
 */
private enum class SwipeAxis {
    Horizontal,
    Vertical
}

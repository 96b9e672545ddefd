package com.jalnenor.sync.ui.viewer

/**
 * Declaration order fixes ordinals: Previous is 0, Next is 1.
 */
private enum class SwipeDirection {
    Previous,
    Next
}

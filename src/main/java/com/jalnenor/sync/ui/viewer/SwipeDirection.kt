/*
 * Names the two ways a swipe can step, backward or forward.
 */
package com.jalnenor.sync.ui.viewer

internal enum class SwipeDirection {
    Previous,
    Next
}

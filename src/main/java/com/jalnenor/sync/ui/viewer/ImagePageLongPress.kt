package com.jalnenor.sync.ui.viewer

internal class ImagePageLongPress(
    private val onLongPress: () -> Unit
) : (androidx.compose.ui.geometry.Offset) -> Unit {
    /**
     * Tap position is ignored; only the long press itself is forwarded.
     */
    override fun invoke(unused: androidx.compose.ui.geometry.Offset) = onLongPress()
}

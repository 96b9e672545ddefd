package com.jalnenor.sync.ui.viewer

internal class VideoPageTap(
    private val onTap: () -> Unit
) : (androidx.compose.ui.geometry.Offset) -> Unit {
    /**
     * Tap position is ignored; only the tap itself is forwarded.
     */
    override fun invoke(unused: androidx.compose.ui.geometry.Offset) = onTap()
}

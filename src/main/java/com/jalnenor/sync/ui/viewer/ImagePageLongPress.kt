/*
 * Adapts a no-argument long-press callback to an Offset handler and ignores the press position.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.ui.geometry.Offset

internal class ImagePageLongPress(
    private val onLongPress: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(unused: Offset) = onLongPress()
}

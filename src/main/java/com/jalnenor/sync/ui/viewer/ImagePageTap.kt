/*
 * Adapts a no-argument tap callback to an Offset handler and discards the position.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.ui.geometry.Offset

internal class ImagePageTap(
    private val onTap: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(unused: Offset) = onTap()
}

/*
 * Double-tap zoom toggle for an image page that writes only the three Compose states it is given.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

internal class ImagePageDoubleTapZoom(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState
) : (Offset) -> Unit {
    override fun invoke(unused: Offset) {
        // Any scale above 1, such as 1.2 after a pinch, counts as zoomed, so it resets and both
        // offsets return to zero.
        if (scale.floatValue > 1f) {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        } else {
            scale.floatValue = 2.5f
        }
    }
}

/*
 * Gesture callback that zeroes the shared horizontal and vertical drag accumulators and ignores
 * the position passed in.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

private class ViewerDragReset(
    private val dragX: Ref.FloatRef,
    private val dragY: Ref.FloatRef
) : (Offset) -> Unit {
    override fun invoke(unused: Offset) {
        dragX.element = 0f
        dragY.element = 0f
    }
}

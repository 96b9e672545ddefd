/*
 * Renders one tag as a small 11 sp label in the overlay content color.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class TagText(
    private val overlayContent: Color,
    private val tag: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            tag,
            color = overlayContent.copy(alpha = 0.9f),
            fontSize = 11.sp,
        )
    }
}

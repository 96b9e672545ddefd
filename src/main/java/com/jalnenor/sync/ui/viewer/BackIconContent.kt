/*
 * Draws a back-arrow icon tinted with the overlay content color. The AutoMirrored variant flips
 * the arrow in right-to-left layouts.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.jalnenor.sync.R

internal class BackIconContent(
    private val overlayContent: Color,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
            tint = overlayContent
        )
    }
}

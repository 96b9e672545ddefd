package com.jalnenor.sync.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class BackIconContent(
    private val overlayContent: Color,
) {
    @Composable
    operator fun invoke() {
        // AutoMirrored arrow flips under right-to-left layouts; the description lets screen
        // readers announce it as Back.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = overlayContent
        )
    }
}

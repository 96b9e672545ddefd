/*
 * Draws a white play or pause icon from the playing flag, and its label names the action a tap
 * performs: playing shows Pause.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class VideoPlayPauseIcon(
    private val isPlaying: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isPlaying.value during composition subscribes this icon to the flag, so it
        // recomposes whenever the flag changes.
        Icon(
            imageVector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = if (isPlaying.value) "Pause" else "Play",
            tint = Color.White
        )
    }
}

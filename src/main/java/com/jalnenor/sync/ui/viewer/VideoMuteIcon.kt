/*
 * Draws a white volume icon from the mute flag, and its label names the action a tap performs:
 * muted shows the volume-off icon labelled Unmute.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class VideoMuteIcon(
    private val isMuted: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isMuted.value during composition subscribes this icon to the flag, so it
        // recomposes whenever the flag changes.
        Icon(
            imageVector = if (isMuted.value) Icons.Default.VolumeOff else Icons.Default.VolumeUp,
            contentDescription = if (isMuted.value) "Unmute" else "Mute",
            tint = Color.White
        )
    }
}

/*
 * Mute action that saves the current audible volume before setting it to zero, restores it on the
 * next call, and keeps isMuted in step.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class VideoMuteToggle(
    private val player: ExoPlayer,
    private val lastAudibleVolume: MutableFloatState,
    private val isMuted: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (player.volume > 0f) {
            lastAudibleVolume.floatValue = player.volume
            player.volume = 0f
            isMuted.value = true
        } else {
            // Clamping means a saved 0 or an out-of-range value still unmutes audibly; for
            // example, a stored 0.05 restores as 0.1.
            player.volume = lastAudibleVolume.floatValue.coerceIn(0.1f, 1f)
            isMuted.value = false
        }
    }
}

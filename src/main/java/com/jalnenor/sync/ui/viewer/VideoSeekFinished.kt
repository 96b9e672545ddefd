/*
 * Slider release handler that seeks the player to the slider position, clamped to the duration,
 * and then ends the seek.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class VideoSeekFinished(
    private val player: ExoPlayer,
    private val sliderPositionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val isSeeking: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // coerceAtLeast keeps the upper bound from dropping below 0, which would make coerceIn
        // throw; for example, a duration of -1 seeks to 0.
        player.seekTo(sliderPositionMs.longValue.coerceIn(0, durationMs.longValue.coerceAtLeast(0)))
        isSeeking.value = false
    }
}

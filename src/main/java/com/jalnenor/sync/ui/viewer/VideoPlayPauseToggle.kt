/*
 * Play/pause action that flips the player and then copies player.isPlaying into state, which can
 * stay false after play() while the player is buffering.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayPauseToggle(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (player.isPlaying) player.pause() else player.play()
        isPlaying.value = player.isPlaying
    }
}

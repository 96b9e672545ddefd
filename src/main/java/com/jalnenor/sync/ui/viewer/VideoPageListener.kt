/*
 * Player listener that mirrors playback into two Compose states: a buffering flag and an error
 * message, which falls back to fixed text when null.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class VideoPageListener(
    private val isBuffering: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Idle also counts as buffering, so an unprepared player shows the flag, while ready or
        // ended clears it.
        isBuffering.value = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
        // Only the ready state clears a past error.
        if (playbackState == Player.STATE_READY) playbackError.value = null
    }

    override fun onPlayerError(error: PlaybackException) {
        isBuffering.value = false
        playbackError.value = error.message ?: "Video could not be played"
    }
}

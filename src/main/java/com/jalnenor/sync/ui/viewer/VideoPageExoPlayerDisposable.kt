/*
 * DisposableEffect cleanup that detaches the page's playback listener from the player when the
 * effect leaves composition or restarts.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPageExoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoPageListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}

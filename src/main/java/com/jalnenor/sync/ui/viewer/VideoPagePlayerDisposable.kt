/*
 * DisposableEffect cleanup that releases the player, which must not be used again after dispose
 * runs.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPagePlayerDisposable(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}

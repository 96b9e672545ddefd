/*
 * DisposableEffect cleanup that removes the observer from its owner's lifecycle, so the observer
 * gets no further events once the effect leaves composition or restarts.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VideoPageLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/*
 * Slider drag handler that marks a seek as in progress and sets both the slider and position
 * states to the dragged value, truncating fractional milliseconds.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class VideoSeekChange(
    private val isSeeking: MutableState<Boolean>,
    private val sliderPositionMs: MutableLongState,
    private val positionMs: MutableLongState
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // The player is not touched here, and isSeeking stays true until VideoSeekFinished clears
        // it.
        isSeeking.value = true
        sliderPositionMs.longValue = value.toLong()
        positionMs.longValue = sliderPositionMs.longValue
    }
}

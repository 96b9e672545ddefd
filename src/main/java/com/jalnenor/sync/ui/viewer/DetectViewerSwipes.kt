/*
 * Turns drags on the media viewer into single-axis page swipes. onDrag locks an axis and moves a
 * shared offset, clamped to one page size. onDragEnd or onDragCancel then launch settleViewerPage,
 * which animates the offset either back to zero or to a full page. On a page change it advances
 * renderedIndex with wrap-around and reports the new index to the view model. The axis, offset and
 * settling flag are Compose state shared with the caller, and drags are ignored until a settle
 * finishes.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectViewerSwipes(
    state: State<ViewerUiState>,
    pageWidth: Float,
    pageHeight: Float,
    swipeAxis: MutableState<SwipeAxis?>,
    swipeOffset: MutableFloatState,
    isSwipeSettling: MutableState<Boolean>,
    renderedIndex: MutableIntState,
    viewModel: ViewerViewModel,
    scope: CoroutineScope,
) {
    // Running drag totals are reset on each drag start and used only to pick the axis; the offset
    // itself lives in swipeOffset.
    var totalX = 0f
    var totalY = 0f
    detectDragGestures(
        onDragStart = {
            totalX = 0f
            totalY = 0f
        },
        onDragCancel = {
            if (swipeAxis.value != null) {
                scope.settleViewerPage(
                    target = 0f,
                    swipeAxis = swipeAxis,
                    swipeOffset = swipeOffset,
                    isSwipeSettling = isSwipeSettling,
                    renderedIndex = renderedIndex,
                    direction = null,
                    state = state,
                    viewModel = viewModel,
                )
            }
        },
        onDragEnd = {
            val activeAxis = swipeAxis.value
            val itemCount = state.value.items.size
            if (itemCount <= 1 || activeAxis == null) {
                // There is nothing to page through, or the drag never left the slop, so reset at
                // once with no animation.
                swipeAxis.value = null
                swipeOffset.floatValue = 0f
                return@detectDragGestures
            }
            val axisSize = if (activeAxis == SwipeAxis.Vertical) pageHeight else pageWidth
            // The page only changes once the drag covers 18% of it.
            val threshold = axisSize * 0.18f
            if (abs(swipeOffset.floatValue) >= threshold) {
                // A positive drag, rightward or downward, means Previous on either axis.
                val isPrevious = swipeOffset.floatValue > 0f
                // The target is one full page in the drag's sign; e.g. on a 1000-wide page the
                // threshold is 180, so an offset of -250 settles to -1000 as Next.
                val target = if (swipeOffset.floatValue < 0f) -axisSize else axisSize
                val direction = if (isPrevious) SwipeDirection.Previous else SwipeDirection.Next
                scope.settleViewerPage(
                    target = target,
                    swipeAxis = swipeAxis,
                    swipeOffset = swipeOffset,
                    isSwipeSettling = isSwipeSettling,
                    renderedIndex = renderedIndex,
                    direction = direction,
                    state = state,
                    viewModel = viewModel,
                )
            } else {
                scope.settleViewerPage(
                    target = 0f,
                    swipeAxis = swipeAxis,
                    swipeOffset = swipeOffset,
                    isSwipeSettling = isSwipeSettling,
                    renderedIndex = renderedIndex,
                    direction = null,
                    state = state,
                    viewModel = viewModel,
                )
            }
        },
        onDrag = { _, dragAmount ->
            val itemCount = state.value.items.size
            if (itemCount <= 1 || isSwipeSettling.value) return@detectDragGestures
            totalX += dragAmount.x
            totalY += dragAmount.y
            // Lock the swipe axis once the drag leaves a small slop.
            if (swipeAxis.value == null &&
                (abs(totalX) > 8f || abs(totalY) > 8f)
            ) {
                swipeAxis.value =
                    when {
                        // Ties go to horizontal; e.g. totals of (9, -9) lock Horizontal.
                        abs(totalX) >= abs(totalY) -> SwipeAxis.Horizontal
                        else -> SwipeAxis.Vertical
                    }
            }
            val axis = swipeAxis.value ?: return@detectDragGestures
            val delta = if (axis == SwipeAxis.Horizontal) dragAmount.x else dragAmount.y
            val axisSize = if (axis == SwipeAxis.Vertical) pageHeight else pageWidth
            swipeOffset.floatValue = (swipeOffset.floatValue + delta).coerceIn(-axisSize, axisSize)
        },
    )
}

private fun CoroutineScope.settleViewerPage(
    target: Float,
    swipeAxis: MutableState<SwipeAxis?>,
    swipeOffset: MutableFloatState,
    isSwipeSettling: MutableState<Boolean>,
    renderedIndex: MutableIntState,
    direction: SwipeDirection?,
    state: State<ViewerUiState>,
    viewModel: ViewerViewModel,
) {
    // Settling runs in the caller's scope, so the gesture callback returns without waiting for the
    // animation.
    launch {
        isSwipeSettling.value = true
        val animationValue = Animatable(swipeOffset.floatValue)
        // Each animation frame writes back into swipeOffset, so the page follows the animation.
        animationValue.animateTo(target, tween(durationMillis = 180)) {
            swipeOffset.floatValue = value
        }
        if (direction != null) {
            val nextIndex = if (direction == SwipeDirection.Previous) {
                // floorMod wraps at both ends; with 5 items, Previous from 0 gives 4 and Next from
                // 4 gives 0.
                Math.floorMod(renderedIndex.intValue - 1, state.value.items.size)
            } else {
                Math.floorMod(renderedIndex.intValue + 1, state.value.items.size)
            }
            // Index, axis and offset are reset together before the view model is notified, so the
            // new page is shown at rest.
            renderedIndex.intValue = nextIndex
            swipeAxis.value = null
            swipeOffset.floatValue = 0f
            viewModel.onPageChanged(nextIndex)
        } else {
            swipeAxis.value = null
            swipeOffset.floatValue = 0f
        }
        // This is cleared last, so onDrag accepts input again only after the page state is final.
        isSwipeSettling.value = false
    }
}

/*
 * Click handler that opens the action sheet by setting the shared flag, but only when its page is
 * current.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.runtime.MutableState

internal class ActionSheetOpener(
    private val page: VisibleMediaPage,
    private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!page.isCurrent) return
        showActionSheet.value = true
    }
}

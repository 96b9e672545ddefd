/*
 * Callback that toggles viewer overlays through the view model, only for the current page.
 */
package com.jalnenor.sync.ui.viewer

internal class PageOverlayToggle(
    private val page: VisibleMediaPage,
    private val viewModel: ViewerViewModel,
) : () -> Unit {
    override fun invoke() {
        if (!page.isCurrent) return
        viewModel.toggleOverlays()
    }
}

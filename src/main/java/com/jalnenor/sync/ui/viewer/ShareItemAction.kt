/*
 * Adapts the view model's shareItem call into a plain () -> Unit function.
 */
package com.jalnenor.sync.ui.viewer

class ShareItemAction(
    private val viewModel: ViewerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.shareItem()
    }
}

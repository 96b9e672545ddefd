/*
 * Click handler for confirming the bulk-delete dialog: it hides the dialog first, then asks the
 * view model to delete.
 */
package com.jalnenor.sync.ui.home

import androidx.compose.runtime.MutableState

internal class ConfirmBulkDelete(
    private val viewModel: HomeViewModel,
    private val showBulkDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBulkDeleteDialog.value = false
        viewModel.bulkDelete()
    }
}

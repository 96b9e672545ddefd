/*
 * Click handler that closes the bulk-delete dialog by clearing its shared visibility flag and
 * deletes nothing.
 */
package com.jalnenor.sync.ui.home

import androidx.compose.runtime.MutableState

internal class DismissBulkDeleteDialog(
    private val showBulkDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBulkDeleteDialog.value = false
    }
}

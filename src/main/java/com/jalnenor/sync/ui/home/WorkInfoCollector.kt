/*
 * Mirrors whether any observed work is running into the syncing flag and reloads when that flag
 * turns off.
 */
package com.jalnenor.sync.ui.home

import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WorkInfoCollector(private val viewModel: HomeViewModel) : FlowCollector<List<WorkInfo>> {
    override suspend fun emit(value: List<WorkInfo>) {
        val active = value.any { info ->
            info.state == WorkInfo.State.RUNNING
        }
        // Captured before the update, since afterwards the old value would be lost.
        val wasSyncing = viewModel._state.value.isSyncing
        viewModel._state.update { it.copy(isSyncing = active) }
        // Reload the grid once a sync that was running has finished.
        if (wasSyncing && !active) {
            viewModel.refresh()
        }
    }
}

/*
 * Maps each preferences snapshot onto home screen state, turning the last sync timestamp into a
 * label and keeping the grid cell size within bounds.
 */
package com.jalnenor.sync.ui.home

import androidx.datastore.preferences.core.Preferences
import com.jalnenor.sync.sync.SyncWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PreferencesCollector(private val viewModel: HomeViewModel) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val millis = value[SyncWorker.KEY_LAST_SYNC_MILLIS]
        val lastSyncLabel =
            millis?.let {
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                    .format(Date(it))
            } ?: "Never"
        // A missing size falls back to 100 before clamping, so stored values outside the min and
        // max never reach state.
        val rawCell = value[HomeViewModel.KEY_GRID_CELL_SIZE] ?: 100
        val gridCellSize = rawCell.coerceIn(HomeViewModel.MIN_GRID_CELL_SIZE_DP, HomeViewModel.MAX_GRID_CELL_SIZE_DP)
        viewModel._state.update {
            it.copy(lastSync = lastSyncLabel, gridCellSizeDp = gridCellSize)
        }
    }
}

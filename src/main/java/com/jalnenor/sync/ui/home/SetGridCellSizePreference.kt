/*
 * Writes the grid cell size unclamped; PreferencesCollector clamps it on read.
 */
package com.jalnenor.sync.ui.home

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setGridCellSizePreference(target: Int) {
    this[HomeViewModel.KEY_GRID_CELL_SIZE] = target
}

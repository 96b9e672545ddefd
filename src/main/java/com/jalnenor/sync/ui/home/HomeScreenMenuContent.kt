package com.jalnenor.sync.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

/**
 * Menu body drawn into the caller's column. The caller owns showMenu and showSortSubmenu, and each
 * action below closes the menu by resetting showMenu.
 */
@Composable
fun ColumnScope.HomeScreenMenuContent(
    onNavigateToFolders: () -> Unit,
    onNavigateToUpload: () -> Unit,
    onNavigateToRabaDump: () -> Unit,
    onNavigateToSettings: () -> Unit,
    state: State<HomeUiState>,
    showSortSubmenu: MutableState<Boolean>,
    viewModel: HomeViewModel,
    showMenu: MutableState<Boolean>,
    onLogout: () -> Unit
) {
    // Sort submenu
    DropdownMenuItem(
        text = { SortMenuLabel(state, showSortSubmenu) },
        onClick = { showSortSubmenu.value = !showSortSubmenu.value },
        leadingIcon = { SortMenuIcon() }
    )

    // Picking a sort option collapses only the submenu; showMenu stays true, so the outer menu
    // remains open, unlike every other action here.
    if (showSortSubmenu.value) {
        // One row per SortOption entry, in declaration order, so a new entry adds a row here
        // without further changes.
        SortOption.entries.forEach { option ->
            DropdownMenuItem(
                text = { SortOptionLabel(option, state) },
                onClick = {
                    viewModel.setSortOption(option)
                    showSortSubmenu.value = false
                },
                leadingIcon = { SortOptionCheck(option, state) }
            )
        }
    }

    HorizontalDivider()

    // Refresh starts the reload and then closes the menu.
    DropdownMenuItem(
        text = { RefreshMenuLabel() },
        onClick = {
            viewModel.refresh()
            showMenu.value = false
        },
        leadingIcon = { RefreshMenuIcon() }
    )

    // Sync
    DropdownMenuItem(
        text = { SyncMenuLabel(state) },
        onClick = {
            viewModel.sync()
            showMenu.value = false
        },
        leadingIcon = { SyncMenuIcon() },
        enabled = !state.value.isSyncing
    )

    HorizontalDivider()

    // Folders
    DropdownMenuItem(
        text = { FoldersMenuLabel() },
        onClick = { 
            showMenu.value = false
            onNavigateToFolders()
        },
        leadingIcon = { FoldersMenuIcon() }
    )

    // Upload
    DropdownMenuItem(
        text = { UploadMenuLabel() },
        onClick = {
            showMenu.value = false
            onNavigateToUpload()
        },
        leadingIcon = { UploadMenuIcon() }
    )

    // This row has no leading icon and sets its own padding instead of the default.
    DropdownMenuItem(
        text = { RabaDumpMenuLabel() },
        onClick = {
            showMenu.value = false
            onNavigateToRabaDump()
        },
        contentPadding = PaddingValues(start = 12.dp, end = 16.dp)
    )

    HorizontalDivider()

    // Settings
    DropdownMenuItem(
        text = { SettingsMenuLabel() },
        onClick = {
            showMenu.value = false
            onNavigateToSettings()
        },
        leadingIcon = { SettingsMenuIcon() }
    )

    // Logout
    DropdownMenuItem(
        text = { LogoutMenuLabel() },
        onClick = {
            viewModel.logout()
            onLogout()
            showMenu.value = false
        },
        leadingIcon = { LogoutMenuIcon() }
    )
}

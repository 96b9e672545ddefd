/*
 * Builds the items of the home screen's overflow dropdown, to be emitted inside a column-based
 * menu container. The caller owns two flags: showMenu, which the action items clear to close the
 * menu, and showSortSubmenu, which the sort header toggles to expand the sort choices inline.
 * Sort, refresh, sync and logout call into the view model, while folders, upload, Raba Dump and
 * settings close the menu and then call the caller's navigation lambdas. Labels, the sync item's
 * enabled flag and the sort check mark read the shared UI state, so they recompose when it
 * changes.
 */
package com.jalnenor.sync.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver means this can only be called from a column-scoped content lambda, such
 * as a dropdown menu's; items appear top to bottom in call order.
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

    // The options appear as extra rows under the header, not as a nested popup. Picking one
    // collapses the options but leaves showMenu set, so the outer menu stays open.
    if (showSortSubmenu.value) {
        // There is one row per enum constant, in declaration order, so a new SortOption gets a row
        // with no change here.
        SortOption.entries.forEach { option ->
            DropdownMenuItem(
                text = { SortOptionLabel(option) },
                onClick = {
                    viewModel.setSortOption(option)
                    showSortSubmenu.value = false
                },
                leadingIcon = { SortOptionCheck(option, state) }
            )
        }
    }

    HorizontalDivider()

    // Refresh and sync both close the whole menu after asking the view model to act.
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
            viewModel.syncNow()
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

    // Unlike its neighbours, this item has no leading icon and sets its own padding of 12dp at the
    // start and 16dp at the end.
    DropdownMenuItem(
        text = { RabaDumpMenuLabel() },
        onClick = {
            showMenu.value = false
            onNavigateToRabaDump()
        },
        contentPadding = PaddingValues(start = 12.dp, end = 16.dp)
    )

    // Logout calls viewModel.logout() before the caller's onLogout and closes the menu last.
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

/**
 * The arrow reflects the expanded flag. For example, with the submenu open the header reads "Sort:
 * " plus the current option's label, then a space and an up-pointing triangle; when closed, it
 * shows a down-pointing one.
 */
@Composable
private fun SortMenuLabel(state: State<HomeUiState>, showSortSubmenu: MutableState<Boolean>) =
    Text("Sort: ${state.value.sortOption.label}" + if (showSortSubmenu.value) " \u25B4" else " \u25BE")

/**
 * Every icon passes a null contentDescription, leaving the item's text as its description.
 */
@Composable
private fun SortMenuIcon() = Icon(Icons.Outlined.SwapVert, contentDescription = null)

@Composable
private fun SortOptionLabel(option: SortOption) = Text(option.label)

// An empty slot of the icon's size keeps the unchecked labels aligned with the checked one.
@Composable
private fun SortOptionCheck(option: SortOption, state: State<HomeUiState>) =
    if (state.value.sortOption == option) Icon(Icons.Filled.Check, contentDescription = null)
    else Spacer(Modifier.size(24.dp))

@Composable
private fun RefreshMenuLabel() = Text("Refresh")

@Composable
private fun RefreshMenuIcon() = Icon(Icons.Filled.Refresh, contentDescription = null)

/**
 * While isSyncing is true, this text changes and the item above is disabled, so a second sync
 * cannot be started from the menu.
 */
@Composable
private fun SyncMenuLabel(state: State<HomeUiState>) = Text(if (state.value.isSyncing) "Syncing..." else "Sync now")

@Composable
private fun SyncMenuIcon() = Icon(Icons.Filled.Sync, contentDescription = null)

@Composable
private fun FoldersMenuLabel() = Text("Folders")

@Composable
private fun FoldersMenuIcon() = Icon(Icons.Filled.Folder, contentDescription = null)

@Composable
private fun UploadMenuLabel() = Text("Upload")

@Composable
private fun UploadMenuIcon() = Icon(Icons.Filled.CloudUpload, contentDescription = null)

/**
 * This label has no matching icon composable, which matches the icon-less item above.
 */
@Composable
private fun RabaDumpMenuLabel() = Text("Raba Dump")

@Composable
private fun SettingsMenuLabel() = Text("Settings")

@Composable
private fun SettingsMenuIcon() = Icon(Icons.Filled.Settings, contentDescription = null)

@Composable
private fun LogoutMenuLabel() = Text("Logout")

@Composable
private fun LogoutMenuIcon() = Icon(Icons.Filled.Logout, contentDescription = null)

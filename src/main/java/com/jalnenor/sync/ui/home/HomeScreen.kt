/*
 * Builds the home screen: a top bar with search, favorites and navigation actions, a filter row,
 * sync progress and error messages, and a lazy thumbnail grid with pull-to-refresh and
 * pinch-to-resize. All displayed data comes from viewModel.state, which HomeScreen collects once.
 * User actions go back as calls on the view model, and navigation leaves through the callback
 * parameters. Remembered local flags drive the overlays drawn after the main layout: the
 * bulk-delete confirmation, the tag cloud, the long-press action sheet and the add-tag dialog. The
 * sheet hands off to the tag dialog by setting tagItem. Selection mode changes the title, the
 * actions, the bottom bar, back handling and what a tap on a thumbnail does.
 */
package com.jalnenor.sync.ui.home

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnenor.sync.R
import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.ui.components.SelectionBar
import com.jalnenor.sync.ui.components.TagCloudDialog
import com.jalnenor.sync.ui.theme.JalneNorPurple
import kotlin.math.hypot

/**
 * Straight-line distance between two pointer positions, used by the pinch handler to compare how
 * far apart the fingers are from one event to the next.
 */
private fun pinchDistance(a: Offset, b: Offset) = hypot(a.x - b.x, a.y - b.y)

/**
 * Holds only transient UI flags locally and reads everything else from viewModel.state. The
 * remembered flags last only while this composable stays in composition.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onNavigateToSettings: () -> Unit,
    onNavigateToFolders: () -> Unit,
    onNavigateToUpload: () -> Unit,
    onNavigateToViewer: (mediaId: Int, position: Int, tag: String?) -> Unit,
    onNavigateToRabaDump: () -> Unit,
    onLogout: () -> Unit,
) {
    // The State holder is kept alongside the delegated value because HomeScreenMenuContent is
    // given the holder itself rather than a snapshot of the value.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    // These two are MutableState objects rather than delegated vars, so they can be handed to
    // HomeScreenMenuContent and it works with the same flags as the menu items here.
    val showMenu = remember { mutableStateOf(false) }
    val showSortSubmenu = remember { mutableStateOf(false) }
    var showBulkDeleteDialog by remember { mutableStateOf(false) }
    var showTagCloud by remember { mutableStateOf(false) }
    // A non-null actionItem shows the action sheet for that item. A non-null tagItem shows the
    // add-tag dialog, and newTag holds that dialog's text.
    var actionItem by remember { mutableStateOf<GifItem?>(null) }
    var tagItem by remember { mutableStateOf<GifItem?>(null) }
    var newTag by remember { mutableStateOf("") }
    val gridState = rememberLazyGridState()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The pointerInput block below is keyed on Unit and never restarts, so a plain read would keep
    // the cell size from its first run. rememberUpdatedState gives each pinch step the latest
    // gridCellSizeDp.
    val currentGridCellSize by rememberUpdatedState(state.gridCellSizeDp)

    // Keyed on the notice value, so each new notice restarts the effect. Consuming it right after
    // the toast clears it from state, so it is shown once.
    LaunchedEffect(state.updateNotice) {
        state.updateNotice?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.consumeUpdateNotice()
        }
    }

    // Both the grid layout info and the view-model state are snapshot reads, so this value is
    // recomputed while scrolling. It turns true once the last visible index is within 8 of the
    // end: with 60 items loaded, reaching index 52 triggers it, unless hasMore is false or a load
    // is already running. The total > 0 check stops an empty grid, where last falls back to 0,
    // from triggering.
    val shouldLoadMore by remember {
        derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = gridState.layoutInfo.totalItemsCount
            total > 0 && last >= total - 8 && state.hasMore && !state.isLoadingMore
        }
    }
    // Keyed on the Boolean, so loadNextPage runs only when shouldLoadMore turns true. No second
    // call follows until isLoadingMore flips it false and then back to true.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) viewModel.loadNextPage()
    }

    // Only composed in selection mode, so Back first leaves selection and otherwise falls through
    // to normal back handling.
    if (state.isSelectionMode) {
        BackHandler { viewModel.clearSelection() }
    }

    // The pull indicator keeps spinning during either a sync or a refresh, while a pull gesture
    // itself always calls syncNow.
    val pullRefreshing = state.isSyncing || state.isRefreshing
    val pullRefreshState = rememberPullRefreshState(
        refreshing = pullRefreshing,
        onRefresh = { viewModel.syncNow() },
    )

    // The gradient Box is drawn first and the Scaffold, top bar and grid are transparent, so the
    // purple tint shows behind the top of the screen.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(240.dp)
                .background(
                    Brush.verticalGradient(
                        0f to JalneNorPurple.copy(alpha = 0.28f),
                        1f to Color.Transparent,
                    ),
                ),
        )
        Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (state.isSelectionMode) {
                        // In selection mode the title is only the count, and the search field is
                        // not shown even when search mode is on.
                        Text("${state.selectedIds.size} selected")
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Remembered inside the title Row so the same requester stays attached
                            // to the field across recompositions.
                            val searchFocus = remember { FocusRequester() }
                            if (state.isSearchMode) {
                                OutlinedTextField(
                                    value = state.searchQuery,
                                    onValueChange = viewModel::onSearchQueryChange,
                                    placeholder = { Text("Search...", maxLines = 1) },
                                    singleLine = true,
                                    maxLines = 1,
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                    keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                                    modifier = Modifier
                                        .weight(1f)
                                        .focusRequester(searchFocus),
                                )
                                // Keyed on Unit inside the search branch, so it runs each time the
                                // field enters composition and moves focus into it as soon as
                                // search opens.
                                LaunchedEffect(Unit) {
                                    searchFocus.requestFocus()
                                }
                            } else {
                                // Shows the active tag with a leading # when one is set, otherwise
                                // the app name.
                                Text(state.activeTag?.let { "#$it" } ?: "GIF Wall Sync")
                            }
                        }
                    }
                },
                navigationIcon = {
                    Image(
                        painter = painterResource(R.drawable.ic_app_icon),
                        contentDescription = "GIF Wall Sync",
                        modifier = Modifier.size(32.dp).clip(CircleShape),
                    )
                },
                actions = {
                    if (state.isSelectionMode) {
                        // All and Invert are offered only while selecting.
                        TextButton(onClick = { viewModel.selectAll() }) { Text("All") }
                        TextButton(onClick = { viewModel.invertSelection() }) { Text("Invert") }
                    }
                    // Search toggle is always available, including in selection mode.
                    IconButton(onClick = {
                        viewModel.toggleSearchMode()
                    }) {
                        // The same button opens and closes search, and its icon shows which of the
                        // two a tap will do.
                        Icon(
                            if (state.isSearchMode) Icons.Filled.Close else Icons.Filled.Search,
                            contentDescription = "Search",
                        )
                    }
                    if (!state.isSelectionMode) {
                    // Everything from the favorites toggle through the overflow menu is hidden in
                    // selection mode.
                    IconButton(onClick = {
                        viewModel.toggleFavoritesFilter()
                    }) {
                        // Icon, description and tint all follow showFavoritesOnly, so the star
                        // reads as filled and highlighted while the filter is on.
                        Icon(
                            if (state.showFavoritesOnly) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = if (state.showFavoritesOnly) "Show all" else "Favorites",
                            tint = if (state.showFavoritesOnly) Color(0xFFFBC02D)
                                   else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    IconButton(onClick = onNavigateToFolders) {
                        Icon(Icons.Filled.Folder, contentDescription = "Folders")
                    }
                    IconButton(onClick = onNavigateToUpload) {
                        Icon(Icons.Filled.CloudUpload, contentDescription = "Upload to StorageWall")
                    }
                    IconButton(onClick = onNavigateToRabaDump) {
                        Icon(Icons.Filled.CloudDownload, contentDescription = "Raba Dump")
                    }
                    Box {
                        IconButton(onClick = { showMenu.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "Menu")
                        }
                        // Dismissing also resets the sort submenu flag, so the submenu is not
                        // already open the next time the menu opens.
                        DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false; showSortSubmenu.value = false }) {
                            // Closes the menu before entering selection mode.
                            DropdownMenuItem(
                                text = { Text("Select") },
                                leadingIcon = { Icon(Icons.Outlined.CheckCircle, null) },
                                onClick = {
                                    showMenu.value = false
                                    viewModel.enterSelectionMode()
                                },
                            )
                            // The label and icon name the mode a tap switches to, not the current
                            // one.
                            DropdownMenuItem(
                                text = { Text(if (state.showFavoritesOnly) "All media" else "Favorites") },
                                leadingIcon = {
                                    Icon(
                                        if (state.showFavoritesOnly) Icons.Filled.Image else Icons.Filled.StarBorder,
                                        null,
                                    )
                                },
                                onClick = {
                                    showMenu.value = false
                                    viewModel.toggleFavoritesFilter()
                                },
                            )
                            // Receives the state and menu holders rather than their values, along
                            // with the navigation callbacks, so it works with the same flags as
                            // the items above.
                            HomeScreenMenuContent(
                                onNavigateToFolders, onNavigateToUpload, onNavigateToRabaDump, onNavigateToSettings,
                                uiState, showSortSubmenu, viewModel, showMenu, onLogout,
                            )
                        }
                    }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = Color.Transparent,
                ),
            )
        },
        bottomBar = {
            if (state.isSelectionMode) {
                // Delete only opens the confirmation dialog. Favorite and share call the view
                // model directly.
                SelectionBar(
                    selectedCount = state.selectedIds.size,
                    onFavorite = { viewModel.bulkFavorite() },
                    onDelete = { showBulkDeleteDialog = true },
                    onShare = { viewModel.selectionShare() },
                    onCollection = {},
                )
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
        // The filter row stays visible in both normal and selection mode.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This chip, the star in the top bar and the menu item all call toggleFavoritesFilter,
            // so they stay in step through showFavoritesOnly.
            FilterChip(
                selected = state.showFavoritesOnly,
                onClick = { viewModel.toggleFavoritesFilter() },
                label = { Text("Favorites") },
                leadingIcon = {
                    Icon(
                        if (state.showFavoritesOnly) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = null,
                    )
                },
            )
            // The tag chip appears only when tags exist. With an active tag, tapping it clears the
            // filter; otherwise tapping it opens the tag cloud.
            if (state.allTags.isNotEmpty()) {
                val activeTag = state.activeTag
                if (activeTag != null) {
                    FilterChip(
                        selected = true,
                        onClick = { viewModel.setTagFilter(null) },
                        label = { Text("#$activeTag") },
                        leadingIcon = { Icon(Icons.Filled.Label, contentDescription = null) },
                        trailingIcon = { Icon(Icons.Filled.Close, contentDescription = "Clear tag") },
                    )
                } else {
                    FilterChip(
                        selected = false,
                        onClick = { showTagCloud = true },
                        label = { Text("Tags") },
                        leadingIcon = { Icon(Icons.Filled.Label, contentDescription = null) },
                    )
                }
            }
            // The weighted spacer pushes the sync time to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "Sync: ${state.lastSync}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }
        // The thin bar shows only for a sync. A refresh alone shows only the pull indicator.
        if (state.isSyncing) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        }
        // The error banner stays until Dismiss calls clearError.
        state.errorMessage?.let { error ->
            Surface(
                color = MaterialTheme.colorScheme.errorContainer,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        error,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        fontSize = 12.sp,
                    )
                    TextButton(onClick = { viewModel.clearError() }) { Text("Dismiss") }
                }
            }
        }
        // Pull-to-refresh and the pinch handler wrap the grid as well as the loading and empty
        // states, so both gestures work even with no items.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pullRefresh(pullRefreshState)
                .pointerInput(Unit) {
                    // Pinch with two fingers to resize the grid cells.
                    awaitEachGesture {
                        // Both values reset for each gesture. lastDistance holds the finger spread
                        // at the last size change, not at the last event.
                        var lastDistance = 0f
                        var pinchActive = false
                        while (true) {
                            // The Initial pass sees events before the grid and the thumbnails do.
                            // Consuming two-finger events below therefore keeps the grid from
                            // scrolling during a pinch.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            // Only fingers still down count. With three or more fingers, the first
                            // and last in the list are measured.
                            val pointers = event.changes.filter { it.pressed }
                            if (pointers.size >= 2) {
                                val distance = pinchDistance(
                                    pointers.first().position,
                                    pointers.last().position,
                                )
                                // The first two-finger event only records the baseline and does
                                // not resize.
                                if (!pinchActive) {
                                    lastDistance = distance
                                    pinchActive = true
                                } else if (lastDistance > 0f) {
                                    // Example: baseline 200 px and fingers now 230 px gives scale
                                    // 1.15, so delta is -16 and a 120 dp cell size is requested as
                                    // 104. Spreading past 1.12 lowers the size, squeezing below
                                    // 0.88 raises it by 16, and anything in between is ignored.
                                    val scale = distance / lastDistance
                                    val delta = when {
                                        scale > 1.12f -> -16
                                        scale < 0.88f -> 16
                                        else -> 0
                                    }
                                    if (delta != 0) {
                                        viewModel.setGridCellSizeDp(currentGridCellSize + delta)
                                        // The baseline moves only after a step. From 230 px, the
                                        // next step needs a spread above 257.6 px or a squeeze
                                        // below 202.4 px.
                                        lastDistance = distance
                                    }
                                }
                                // Consuming the changes keeps the two-finger movement from also
                                // reaching the grid and the pull-to-refresh handler.
                                pointers.forEach { it.consume() }
                            } else if (pinchActive && pointers.isEmpty()) {
                                pinchActive = false
                                lastDistance = 0f
                            }
                        }
                    }
                },
        ) {
            // The spinner shows only while loading with nothing to display. Once items exist,
            // further loads leave the grid in place.
            if (state.isLoading && state.items.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (state.items.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The first matching cause wins: search query, then tag, then favorites. With
                    // the query "cat" and a tag active, the search message is the one shown.
                    Text(
                        when {
                            state.searchQuery.isNotBlank() -> "No results for \"${state.searchQuery}\""
                            state.activeTag != null -> "No media tagged \"${state.activeTag}\""
                            state.showFavoritesOnly -> "No favorites yet"
                            else -> "No media yet"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
                    )
                }
            } else {
                // Adaptive columns fit as many cells as the width allows, each at least
                // gridCellSizeDp wide, so a pinch step changes the column count.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(state.gridCellSizeDp.dp),
                    state = gridState,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Items are keyed by id, so each thumbnail keeps its composition state when
                    // paging or deletion shifts positions. File names show only at cell sizes of
                    // 138 dp or less.
                    items(state.items, key = { it.id }) { item ->
                        AdaptiveDurationThumbnail(
                            item = item,
                            resolver = viewModel.gifResolver,
                            showFileName = state.gridCellSizeDp <= 138,
                            isSelected = item.id in state.selectedIds,
                            isSelectionMode = state.isSelectionMode,
                            onClick = {
                                if (state.isSelectionMode) viewModel.toggleSelection(item.id)
                                else {
                                    // The position is looked up at tap time. If the item is no
                                    // longer in the list, -1 is clamped to 0. The active tag is
                                    // passed along with it.
                                    val pos = state.items.indexOfFirst { it.id == item.id }
                                    onNavigateToViewer(item.id, maxOf(pos, 0), state.activeTag)
                                }
                            },
                            onLongClick = { actionItem = item },
                        )
                    }
                }
            }
            // Drawn after the grid so the indicator sits on top of it.
            PullRefreshIndicator(
                refreshing = pullRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary,
            )
            // Shown over the grid while isSharing is set.
            if (state.isSharing) {
                HomeSharePreparingOverlay(
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
        }
    }
    }

    // The dialog is composed outside the Scaffold. Confirm calls bulkDelete and then closes, and
    // the title shows the current selection count.
    if (showBulkDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showBulkDeleteDialog = false },
            confirmButton = { TextButton(onClick = { viewModel.bulkDelete(); showBulkDeleteDialog = false }) { Text("Delete", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { showBulkDeleteDialog = false }) { Text("Cancel") } },
            title = { Text("Delete ${state.selectedIds.size} items?") },
            text = { Text("This action cannot be undone.") },
        )
    }

    // onSelectTag only sets the filter here; closing is handled through onDismiss.
    if (showTagCloud) {
        TagCloudDialog(
            tags = state.allTags,
            activeTag = state.activeTag,
            onSelectTag = { viewModel.setTagFilter(it) },
            onDismiss = { showTagCloud = false },
        )
    }

    // Every action first clears actionItem so the sheet closes, then acts on the captured item.
    // Add tag hands the item to the tag dialog and empties newTag so earlier text does not carry
    // over.
    actionItem?.let { item ->
        MediaActionSheet(
            item = item,
            onDismiss = { actionItem = null },
            onOpen = {
                actionItem = null
                val pos = state.items.indexOfFirst { it.id == item.id }
                onNavigateToViewer(item.id, maxOf(pos, 0), state.activeTag)
            },
            onShare = {
                actionItem = null
                viewModel.shareItem(item)
            },
            onShareWhatsApp = {
                actionItem = null
                viewModel.shareItem(item, whatsappOnly = true)
            },
            onFavorite = { actionItem = null; viewModel.toggleFavorite(item.id) },
            onAddTag = { actionItem = null; tagItem = item; newTag = "" },
            onSelect = { actionItem = null; viewModel.enterSelectionMode(item.id) },
            onDelete = { actionItem = null; viewModel.deleteItem(item.id) },
        )
    }

    // Save passes newTag exactly as typed to addTagToItem: untrimmed, and possibly empty. Save and
    // Cancel both close the dialog by clearing tagItem.
    tagItem?.let { item ->
        AlertDialog(
            onDismissRequest = { tagItem = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.addTagToItem(item.id, newTag)
                    tagItem = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { tagItem = null }) { Text("Cancel") } },
            title = { Text("Add tag") },
            text = {
                OutlinedTextField(
                    value = newTag,
                    onValueChange = { newTag = it },
                    label = { Text("Tag for ${item.originalName}") },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * A translucent dark panel with a small white spinner and label. The caller positions it through
 * modifier.
 */
@Composable
private fun HomeSharePreparingOverlay(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = Color.Black.copy(alpha = 0.72f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 3.dp,
                color = Color.White,
            )
            Text(
                text = "Preparing share...",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White,
            )
        }
    }
}

/**
 * A bottom sheet of actions for one item. It only reports taps, and the caller closes it by
 * dropping it from composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MediaActionSheet(
    item: GifItem,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onShareWhatsApp: () -> Unit,
    onFavorite: () -> Unit,
    onAddTag: () -> Unit,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(item.originalName, style = MaterialTheme.typography.titleMedium, maxLines = 2)
            // Example: tags ["cat", "fun"] give "#cat  #fun". An empty list yields just "#", which
            // takeIf rejects, and a null list also falls back to "No tags yet".
            Text(
                item.tags?.joinToString("  #", prefix = "#")?.takeIf { it != "#" } ?: "No tags yet",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
            )
            Spacer(Modifier.height(8.dp))
            ActionRow(Icons.Filled.OpenInFull, "Open", onOpen)
            ActionRow(Icons.Filled.Share, "Share media", onShare)
            // Uses its own row composable because this icon is a drawable resource rather than an
            // ImageVector.
            WhatsAppActionRow("Share to WhatsApp", onShareWhatsApp)
            // The label and icon come from item.isFavorite as it was when the sheet was composed,
            // and name what a tap will do.
            ActionRow(
                if (item.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                if (item.isFavorite) "Remove favorite" else "Favorite",
                onFavorite,
            )
            ActionRow(Icons.Filled.Label, "Add tag", onAddTag)
            ActionRow(Icons.Filled.CheckCircle, "Select", onSelect)
            // The destructive flag tints the Delete row with the error color.
            ActionRow(Icons.Filled.Delete, "Delete", onDelete, destructive = true)
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Same layout as ActionRow, but the icon is painted from a drawable, since ActionRow only accepts
 * an ImageVector.
 */
@Composable
private fun WhatsAppActionRow(text: String, onClick: () -> Unit) {
    val color = MaterialTheme.colorScheme.onSurface
    // Clipping before clickable keeps the touch ripple inside the rounded shape.
    ListItem(
        headlineContent = { Text(text, color = color) },
        leadingContent = {
            Icon(
                painter = painterResource(R.drawable.ic_whatsapp_mono),
                contentDescription = null,
                tint = color,
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick),
    )
}

/**
 * One tappable row. When destructive is true, both the text and the icon use the error color
 * instead of onSurface.
 */
@Composable
private fun ActionRow(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    val color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    ListItem(
        headlineContent = { Text(text, color = color) },
        leadingContent = { Icon(icon, contentDescription = null, tint = color) },
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick),
    )
}

/*
 * Lays out the home screen's items in a grid whose fixed column count comes from the available
 * width. While more items load, a full-width spinner row follows the items. Every read goes
 * through the shared state, so a click sees the latest items, selection and query. A tap either
 * toggles selection or opens the viewer at the item's position, and a long press stores the item
 * in actionItem for the caller to act on.
 */
package com.jalnenor.sync.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.ui.components.MediaGridItem
import com.jalnenor.sync.ui.theme.SpaceLg
import com.jalnenor.sync.ui.theme.SpaceMd
import com.jalnenor.sync.ui.theme.SpaceXs

@Composable
internal fun HomeGridContent(
    state: State<HomeUiState>,
    viewModel: HomeViewModel,
    onNavigateToViewer: (Int, Int, String?) -> Unit,
    actionItem: MutableState<GifItem?>,
) {
    @Suppress("UnusedBoxWithConstraintsScope") BoxWithConstraints {
        // The column count is the box width divided by the cell size, truncated and kept at least
        // one. For example, 360dp over 100dp cells gives 3, and 400dp cells on a 360dp width give
        // 1. The width is measured before the grid's horizontal padding and spacing are taken
        // away.
        val columns = (maxWidth / state.value.gridCellSizeDp.dp).toInt().coerceAtLeast(1)
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = SpaceMd),
            contentPadding = PaddingValues(bottom = SpaceLg),
            horizontalArrangement = Arrangement.spacedBy(SpaceXs),
            verticalArrangement = Arrangement.spacedBy(SpaceXs),
        ) {
            // Items are keyed by id so Compose can track them as the list changes. Ids must be
            // unique, because duplicate keys make the lazy grid throw.
            items(
                items = state.value.items,
                key = { it.id },
            ) { item ->
                MediaGridItem(
                    item = item,
                    thumbUrl = viewModel.gifResolver(item),
                    selected = item.id in state.value.selectedIds,
                    selectionMode = state.value.isSelectionMode,
                    onClick = {
                        if (state.value.isSelectionMode) {
                            viewModel.toggleSelection(item.id)
                        } else {
                            // The position is looked up in the current list at click time instead
                            // of being captured, so it stays correct after the list changes. A
                            // result of -1 means the item is gone, and the tap is ignored.
                            val index = state.value.items.indexOfFirst { it.id == item.id }
                            if (index >= 0) {
                                onNavigateToViewer(
                                    index,
                                    state.value.totalItems,
                                    state.value.searchQuery
                                )
                            }
                        }
                    },
                    onLongClick = { actionItem.value = item },
                )
            }

            // The spinner spans every column, so it sits on its own row and never beside a media
            // cell.
            if (state.value.isLoadingMore) {
                item(
                    span = { GridItemSpan(maxLineSpan) },
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(SpaceLg)
                                .size(SpaceLg),
                        )
                    }
                }
            }
        }
    }
}

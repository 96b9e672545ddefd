/*
 * Shows a grid of media from RabaDumpViewModel for diagnostics: filter chips, a count and
 * last-fetch line, an error row, a thumbnail grid with paging, and a preview dialog that can save
 * the chosen item. Everything on screen comes from the view model's state flow. Each button or tap
 * only calls a view model method, so the screen keeps no state of its own beyond scroll positions.
 * Tapping a thumbnail sets the selected item in that state, which opens the dialog. Closing the
 * dialog also goes back through the view model.
 */
package com.jalnenor.sync.ui.rabadump

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RabadumpDiagnosticScreen(
    viewModel: RabaDumpViewModel = hiltViewModel(),
    onBack: () -> Unit,
) {
    // collectAsState recomposes the screen on each new state value, and the delegate always reads
    // the latest one.
    val state by viewModel.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("RabaDump") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(onClick = { viewModel.loadMedia() }) { Text("Refresh") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The chip row scrolls sideways, so every filter stays reachable however many entries
            // the enum has.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // There is one chip per RabaDumpFilter entry, and a chip is shown selected when
                // its entry equals state.filter. Entries are distinct, so at most one chip is
                // highlighted.
                RabaDumpFilter.entries.forEach { filter ->
                    FilterChip(
                        selected = state.filter == filter,
                        onClick = { viewModel.setFilter(filter) },
                        label = { Text(filter.label) },
                    )
                }
            }
            // A null lastFetch prints as "never", and the total is printed as the state holds it.
            Text(
                "Total: ${state.total} · Last fetch: ${state.lastFetch ?: "never"}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // This bar covers the main load only; loading a further page has its own spinner at
            // the end of the grid.
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The error row stays until Dismiss calls clearError, and the weighted text takes the
            // width left beside the button.
            state.error?.let {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.clearError() }) { Text("Dismiss") }
                }
            }
            // Adaptive columns fit as many cells of at least 110 dp as the width allows. For
            // example, 360 dp minus 16 dp of padding leaves 344 dp: 3 cells with two 4 dp gaps
            // need 338 dp, so there are 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each cell is a square crop of the thumbnail URL the view model builds for the
                // item; tapping it selects the item and so opens the preview.
                items(state.items) { item ->
                    AsyncImage(
                        model = viewModel.getThumbnailUrl(item),
                        contentDescription = item.filename,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(MaterialTheme.shapes.small)
                            .clickable { viewModel.selectItem(item) },
                    )
                }
                // The footer spans the full row and appears only while the state says more pages
                // exist.
                if (state.hasMore) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // While a further page loads, the button gives way to a spinner, so
                            // loadMore cannot be tapped again from here until that load ends.
                            if (state.isLoadingMore) CircularProgressIndicator(Modifier.padding(8.dp))
                            else TextButton(onClick = { viewModel.loadMore() }) { Text("Load more") }
                        }
                    }
                }
            }
        }
    }

    // The preview closes through selectItem(null), which also drops the save message.
    state.selectedItem?.let { item ->
        AlertDialog(
            onDismissRequest = { viewModel.selectItem(null) },
            confirmButton = {
                TextButton(onClick = { viewModel.saveToJalneNor(item) }, enabled = !state.isSaving) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { viewModel.selectItem(null) }) { Text("Close") } },
            title = { Text(item.filename, maxLines = 1) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The preview loads the full-size URL rather than the thumbnail. It is fitted
                    // whole and capped at 360 dp high, so a tall image cannot stretch the dialog
                    // without limit.
                    AsyncImage(
                        model = viewModel.getFullUrl(item),
                        contentDescription = item.filename,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                    )
                    // Save is disabled while isSaving is true, and this bar shows the save in
                    // progress.
                    if (state.isSaving) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // The save result stays in the dialog until OK calls clearSaveResult; the
                    // weighted text leaves room for the button.
                    state.saveMessage?.let {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(it, modifier = Modifier.weight(1f))
                            TextButton(onClick = { viewModel.clearSaveResult() }) { Text("OK") }
                        }
                    }
                }
            },
        )
    }
}

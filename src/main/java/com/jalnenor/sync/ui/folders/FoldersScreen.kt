/*
 * Shows one folder level at a time: a breadcrumb row, a loading bar or error line, and a grid with
 * the subfolders as full-width rows above that folder's media. All folder state lives in
 * FolderViewModel, which this screen reads as state. Navigation goes back to it through
 * navigateToFolder, navigateToBreadcrumb and navigateUp. Opening media, uploading and tag taps
 * leave the screen through the caller's callbacks. Back, from the system or from the top bar,
 * climbs one level and only leaves once navigateUp reports that nothing is above.
 */
package com.jalnenor.sync.ui.folders

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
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
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FoldersScreen(
    viewModel: FolderViewModel = hiltViewModel(),
    onBack: () -> Unit,
    onOpenViewer: (gifId: Int, index: Int, tag: String?) -> Unit,
    onUpload: () -> Unit,
    onTagClick: (String) -> Unit,
) {
    // collectAsState recomposes the screen on each new state from the view model.
    val state by viewModel.state.collectAsState()
    // Back goes up one folder; only at the root does it leave the screen.
    val goBack = { if (!viewModel.navigateUp()) onBack() }
    // Always enabled, so the system back gesture is caught while this screen is shown and runs the
    // same folder logic as the top-bar arrow.
    BackHandler(onBack = goBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Folders") },
                navigationIcon = {
                    IconButton(onClick = goBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(onClick = onUpload) { Text("Upload") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A slash goes between crumbs but not before the first; tapping any crumb,
                // including the current one, asks the view model to go to that level.
                state.breadcrumbs.forEachIndexed { i, crumb ->
                    if (i > 0) Text("/", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    TextButton(onClick = { viewModel.navigateToBreadcrumb(crumb) }) { Text(crumb.name) }
                }
            }
            // Loading and error show above the grid without hiding it, so the last loaded contents
            // stay visible.
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            // Adaptive columns fit as many cells at least 110 dp wide as the width allows, so a
            // 360 dp wide screen, less 16 dp of padding and with 4 dp gaps, gets 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Subfolders take a full row each, above the folder's own media.
                items(state.folders, key = { "folder-${it.id}" }, span = { GridItemSpan(maxLineSpan) }) { folder ->
                    ListItem(
                        headlineContent = { Text(folder.name) },
                        supportingContent = { Text("${folder.gifCount} items · ${folder.subfolderCount} folders") },
                        leadingContent = { Icon(Icons.Filled.Folder, contentDescription = null) },
                        modifier = Modifier.clickable { viewModel.navigateToFolder(folder) },
                    )
                }
                // Keys carry folder- and media- prefixes, so a folder and a media item with the
                // same id don't clash in the grid, where keys must be unique. index counts only
                // media, so the first image gets 0 however many folders are above it.
                itemsIndexed(state.media, key = { _, item -> "media-${item.id}" }) { index, item ->
                    Column {
                        // Gson can leave thumbnailUrl null despite its default.
                        val path = if (item.thumbnailUrl.isNullOrBlank()) item.url else item.thumbnailUrl
                        AsyncImage(
                            model = if (path.startsWith("http")) path else "${viewModel.getBaseUrl().trimEnd('/')}/${path.trimStart('/')}",
                            contentDescription = item.originalName,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(MaterialTheme.shapes.small)
                                .clickable { onOpenViewer(item.id, index, null) },
                        )
                        // Each tag row scrolls sideways on its own, so long tag lists don't widen
                        // the cell, and a tap passes the tag without the #.
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            item.tags.orEmpty().forEach { tag ->
                                Text(
                                    "#$tag",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.clickable { onTagClick(tag) }.padding(2.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

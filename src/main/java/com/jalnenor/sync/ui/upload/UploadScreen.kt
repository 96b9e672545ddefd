/*
 * Lets the user gather files to upload, through the system document picker or from a queue of
 * shared URIs, then choose a target folder and start the upload. It then shows progress and
 * per-file results. UploadViewModel owns all state, and the screen forwards picks, removals, the
 * folder choice and the start to it. Two handoffs link it to the caller: a non-empty shared queue
 * is added and then reported consumed, and a first uploaded id opens that media and is then
 * reported consumed to the view model.
 */
package com.jalnenor.sync.ui.upload

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadScreen(
    viewModel: UploadViewModel = hiltViewModel(),
    uploadQueue: List<Uri>,
    onUploadConsumed: () -> Unit,
    onBack: () -> Unit,
    onOpenMedia: (gifId: Int) -> Unit,
) {
    // One state value drives the whole list, and the editing controls switch off while isUploading
    // is true.
    val state by viewModel.state.collectAsState()
    // OpenMultipleDocuments returns an empty list when the user cancels; that case is skipped, so
    // the view model is not called with nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) viewModel.addFiles(uris)
    }

    // Shared files are taken once; consuming empties the queue, so they are not added again.
    LaunchedEffect(uploadQueue) {
        // The effect reruns whenever a new queue list arrives, and an empty list does nothing.
        if (uploadQueue.isNotEmpty()) {
            viewModel.addFiles(uploadQueue)
            onUploadConsumed()
        }
    }
    // Keyed on the id, so the effect runs once per new value. Navigation happens first, and then
    // the view model is told the id was used.
    LaunchedEffect(state.uploadedFirstId) {
        state.uploadedFirstId?.let {
            onOpenMedia(it)
            viewModel.consumeUploadedFirstId()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Upload") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(onClick = { viewModel.reset() }, enabled = !state.isUploading) { Text("Clear") }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // The picker is limited to image and video MIME types and cannot be opened during
                // an upload.
                OutlinedButton(
                    onClick = { picker.launch(arrayOf("image/*", "video/*")) },
                    enabled = !state.isUploading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Pick files") }
            }
            // The row index is passed to removeFile, so it refers to the list as last drawn. Size
            // is shown in whole KB by integer division: 1500 bytes shows as 1 KB, and an unknown
            // size of 0 shows as 0 KB.
            itemsIndexed(state.selectedFiles) { index, file ->
                ListItem(
                    headlineContent = { Text(file.name) },
                    supportingContent = { Text("${file.mimeType} · ${file.size / 1024} KB") },
                    trailingContent = {
                        IconButton(onClick = { viewModel.removeFile(index) }, enabled = !state.isUploading) {
                            Icon(Icons.Filled.Close, contentDescription = "Remove")
                        }
                    },
                )
            }
            item {
                Column {
                    Text("Target folder", style = MaterialTheme.typography.titleSmall)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A null target folder means root, so this chip is selected when no folder
                        // id is set; the folder chips below compare by id.
                        FilterChip(
                            selected = state.targetFolderId == null,
                            onClick = { viewModel.setTargetFolder(null) },
                            label = { Text("Root") },
                        )
                        state.folders.forEach { folder ->
                            FilterChip(
                                selected = state.targetFolderId == folder.id,
                                onClick = { viewModel.setTargetFolder(folder.id) },
                                label = { Text(folder.name) },
                            )
                        }
                    }
                }
            }
            item {
                // Upload can start only when at least one file is selected and no upload is
                // running.
                Button(
                    onClick = { viewModel.startUpload() },
                    enabled = state.selectedFiles.isNotEmpty() && !state.isUploading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Start upload") }
            }
            if (state.isUploading) {
                item {
                    Column {
                        // The zero check keeps the fraction defined: 3 of 4 files gives 0.75, and
                        // a total of 0 gives 0.
                        LinearProgressIndicator(
                            progress = { if (state.total > 0) state.progress.toFloat() / state.total else 0f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("${state.progress} / ${state.total}")
                    }
                }
            }
            // Results are listed only after the upload completes, and a non-null firstSuccess adds
            // a "Nothing uploaded" line above them.
            if (state.uploadComplete) {
                state.firstSuccess?.let {
                    item { Text("Nothing uploaded: $it", color = MaterialTheme.colorScheme.error) }
                }
                items(state.uploadResults) { line ->
                    Text(line)
                }
            }
        }
    }
}

/*
 * Shows one item's metadata in a modal bottom sheet and passes every tap to a caller callback;
 * nothing here changes the item. Swiping the sheet away, tapping outside it and pressing Close all
 * call onClose, so the caller hides the sheet in one place.
 */
package com.jalnenor.sync.ui.detail

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalnenor.sync.data.api.GifItem

/**
 * The item's facts in a bottom sheet. Tags and the folder are links; the other callbacks get one
 * button each.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun DetailSheet(
    item: GifItem,
    onClose: () -> Unit,
    onTagClick: (String) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onUpload: () -> Unit,
    onFolderTagClick: (Int) -> Unit,
) {
    // Needed by Formatter, which formats the byte count using this context's locale.
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(item.originalName, style = MaterialTheme.typography.titleMedium)
            Text("Type: ${item.mediaType}")
            // formatShortFileSize turns the raw byte count into a short, rounded size with a unit.
            Text("Size: ${Formatter.formatShortFileSize(context, item.fileSize)}")
            Text("Dimensions: ${item.width} × ${item.height}")
            // createdAt is printed as received, with no date formatting.
            Text("Date: ${item.createdAt}")
            // Items at the library's root have no folder, so there is nothing to link.
            item.folderId?.let { folderId ->
                AssistChip(
                    onClick = { onFolderTagClick(folderId) },
                    label = { Text("Folder $folderId") },
                    leadingIcon = { Icon(Icons.Filled.Folder, contentDescription = null) },
                )
            }
            // FlowRow wraps the tags onto new lines instead of clipping them.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // tags can be null on this item, and then no chips are drawn.
                for (tag in item.tags.orEmpty()) {
                    // The callback receives the bare tag; the # is only part of the label.
                    SuggestionChip(onClick = { onTagClick(tag) }, label = { Text("#$tag") })
                }
            }
            Row {
                TextButton(onClick = onEdit) { Text("Edit") }
                TextButton(onClick = onUpload) { Text("Upload") }
                TextButton(onClick = onDelete) { Text("Delete", color = MaterialTheme.colorScheme.error) }
                // The weighted spacer takes up the free width and pushes Close to the end of the
                // row.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("Close") }
            }
        }
    }
}

/*
 * Lays out selection mode's bottom bar as one row: the selected count followed by four text
 * buttons. Each button calls its own callback with no arguments, because the caller holds the
 * selection.
 */
package com.jalnenor.sync.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Bottom bar of selection mode: the count and one action per callback. */
@Composable
fun SelectionBar(
    selectedCount: Int,
    onFavorite: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onCollection: () -> Unit,
) {
    BottomAppBar {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the number as given, with no label; the actions apply to whatever selection
            // the caller holds.
            Text("$selectedCount", modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onFavorite) { Text("Favorite") }
            TextButton(onClick = onShare) { Text("Share") }
            TextButton(onClick = onCollection) { Text("Collection") }
            // Delete comes last and is drawn in the theme's error color.
            TextButton(onClick = onDelete) { Text("Delete", color = MaterialTheme.colorScheme.error) }
        }
    }
}

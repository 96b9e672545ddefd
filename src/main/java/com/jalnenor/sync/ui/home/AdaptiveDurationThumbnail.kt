/*
 * Passes Home's selection flags to MediaGridItem under its own parameter names, and calls resolver
 * on every recomposition to get the item's image URL.
 */
package com.jalnenor.sync.ui.home

import androidx.compose.runtime.Composable
import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.ui.components.MediaGridItem

/** Home's grid cell: the shared [MediaGridItem] with the thumbnail URL from [resolver]. */
@Composable
fun AdaptiveDurationThumbnail(
    item: GifItem,
    resolver: (GifItem) -> String,
    showFileName: Boolean,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    MediaGridItem(
        item = item,
        thumbUrl = resolver(item),
        selected = isSelected,
        selectionMode = isSelectionMode,
        onClick = onClick,
        onLongClick = onLongClick,
        showFileName = showFileName,
    )
}

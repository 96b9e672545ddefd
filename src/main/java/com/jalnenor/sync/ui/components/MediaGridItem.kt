/*
 * Draws one cell of a media grid as a Box: a cropped square image, with an optional type badge,
 * file-name strip and selection circle stacked over it. The caller owns the selection state and
 * passes it in. Taps and long presses go straight back through the callbacks, and nothing is
 * remembered here.
 */
package com.jalnenor.sync.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalnenor.sync.data.api.GifItem

/**
 * One square grid cell. The image goes through the app-wide Coil ImageLoader, so GIFs animate.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaGridItem(
    item: GifItem,
    thumbUrl: String,
    selected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    showFileName: Boolean = false,
) {
    val shape = RoundedCornerShape(8.dp)
    // Modifier order matters here. Clip comes before background so the fill is rounded. The border
    // is added only when selected and uses the same shape. combinedClickable comes last, so the
    // whole square is the touch target.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, shape) else Modifier)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        // Box children draw in order, so the image lies at the bottom and the badge, name strip
        // and icon draw over it.
        AsyncImage(
            model = thumbUrl,
            contentDescription = item.originalName,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Video is checked first, so a video never gets the GIF badge. GIF matches on the type or
        // on a .gif name, so mediaType "image" with the name "a.GIF" still shows GIF.
        val mark = when {
            item.mediaType.equals("video", ignoreCase = true) -> "VIDEO"
            item.mediaType.equals("gif", ignoreCase = true) ||
                item.originalName.endsWith(".gif", ignoreCase = true) -> "GIF"
            else -> null
        }
        mark?.let {
            // The first padding spaces the badge from the corner; the background is applied after
            // it, so only the inner area, with its own padding, is shaded.
            Text(
                it,
                color = Color.White,
                fontSize = 9.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
        if (showFileName) {
            // Kept to one line with an ellipsis, so a long name never makes the strip taller.
            Text(
                item.originalName,
                color = Color.White,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
            )
        }
        if (selectionMode) {
            // Drawn only in selection mode, where the filled tick or empty circle mirrors
            // selected.
            Icon(
                if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = if (selected) "Selected" else "Not selected",
                tint = if (selected) MaterialTheme.colorScheme.primary else Color.White,
                modifier = Modifier.align(Alignment.TopStart).padding(4.dp),
            )
        }
    }
}

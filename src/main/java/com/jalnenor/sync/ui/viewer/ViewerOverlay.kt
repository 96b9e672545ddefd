/*
 * Draws the viewer's overlay as a column with a top bar and, when the current item has tags, a
 * horizontally scrollable row of tag chips beneath it. All text, chip fills and borders take their
 * colour from overlayContent, with alpha lowered for secondary parts. The counter reads
 * renderedIndex and uiState, so changes to either redraw it. currentItem may be null, and then
 * only the back button and counter appear.
 */
package com.jalnenor.sync.ui.viewer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnenor.sync.data.api.GifItem

@Composable
fun ViewerOverlay(
    currentItem: GifItem?,
    onBack: () -> Unit,
    overlayContent: Color,
    renderedIndex: MutableIntState,
    uiState: State<ViewerUiState>,
    onTagClick: (String) -> Unit
) {
    Column {
        // Top bar: back button, position in the list and file name.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                // BackIconContent is built with the overlay colour and called at once inside the
                // button's content lambda.
                BackIconContent(overlayContent)()
            }
            // renderedIndex is shown one-based against the size of uiState's items, so index 0 of
            // 12 items reads "1 / 12". Weight 1f gives the counter all spare width, pushing the
            // name to the far end.
            Text(
                text = "${renderedIndex.intValue + 1} / ${uiState.value.items.size}",
                color = overlayContent,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // The name is shown only for a non-null item, kept to one line and drawn at 0.7 alpha.
            currentItem?.let {
                Text(
                    text = it.originalName,
                    color = overlayContent.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
        // Tag chips; tapping one passes the tag to onTagClick.
        val tags = currentItem?.tags
        // A null item, null tags or an empty list all skip the row.
        if (!tags.isNullOrEmpty()) {
            // Because this state is remembered inside the branch, the scroll position resets
            // whenever the chip row leaves composition.
            val scrollState = rememberScrollState()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(scrollState)
                    .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (tag in tags) {
                    // The label adds "#" for display, so tag "cat" shows "#cat", while
                    // TagClickAction receives the bare tag. Fill at 0.10 alpha stays fainter than
                    // the 0.25 border.
                    SuggestionChip(
                        onClick = TagClickAction(onTagClick, tag),
                        label = { TagText(overlayContent, "#$tag")() },
                        modifier = Modifier.height(28.dp),
                        colors = SuggestionChipDefaults.suggestionChipColors(
                            containerColor = overlayContent.copy(alpha = 0.10f),
                        ),
                        border = BorderStroke(
                            0.5.dp,
                            overlayContent.copy(alpha = 0.25f)
                        ),
                    )
                }
            }
        }
    }
}

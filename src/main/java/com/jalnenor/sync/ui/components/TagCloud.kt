/*
 * Renders a full-screen tag cloud in a dialog, where each tag's font size, weight and opacity
 * scale with its count relative to the smallest and largest counts in the list. The caller
 * supplies the tags, the name of the active filter and two callbacks, and keeps ownership of both
 * the filter state and whether the dialog is shown. Tapping a tag or the filter chip calls
 * onSelectTag and then onDismiss, and an empty string means "clear the filter". The tag order is
 * shuffled once per distinct list and stays the same across recompositions.
 */
package com.jalnenor.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalnenor.sync.data.api.TagInfo

/**
 * Full-screen dialog showing all tags with visual weight based on count.
 * Frequently used tags appear larger/bolder; rarely used fade to ghost.
 * Tags are shuffled on open for a fresh, organic feel.
 * Tap to filter.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagCloudDialog(
    tags: List<TagInfo>,
    activeTag: String?,
    onSelectTag: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // With an empty list nothing is drawn, not even the dialog, so the caller's open state is left
    // as is; returning here also keeps maxOf and minOf below from throwing on an empty collection.
    if (tags.isEmpty()) return

    // maxCount is floored at 1, so if every count is 0 the range is 0 to 1 and each tag gets ratio
    // 0. For counts 2, 5 and 11, the middle tag gets ratio (5-2)/(11-2) ≈ 0.33.
    val maxCount = tags.maxOf { it.count }.coerceAtLeast(1).toFloat()
    val minCount = tags.minOf { it.count }.toFloat()
    // Keyed on tags, so the list is reshuffled only when a list that is not equal to the previous
    // one arrives; scrolling or a change to activeTag keeps the current order.
    val shuffled = remember(tags) { tags.shuffled() }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Remembered so the same source survives recomposition; with indication null the scrim
        // shows no ripple when tapped.
        val scrimInteraction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.85f))
                .clickable(
                    interactionSource = scrimInteraction,
                    indication = null,
                ) { onDismiss() },
        ) {
            // Swallow taps on the content so they don't reach the dismissing scrim
            val contentInteraction = remember { MutableInteractionSource() }
            // Because decorFitsSystemWindows is false the dialog draws behind the status bar, so
            // statusBarsPadding pushes the header below it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .clickable(
                        interactionSource = contentInteraction,
                        indication = null,
                    ) { },
            ) {
                // Header
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 24.dp, top = 16.dp, end = 12.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "All Tags",
                        style = MaterialTheme.typography.headlineSmall,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // Closes the dialog without touching the filter, unlike the tag and chip taps,
                    // which also call onSelectTag.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                    }
                }

                // Active tag indicator
                if (activeTag != null) {
                    // Shown only while a filter is active, so the chip below always has a non-null
                    // label.
                    Row(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            "Filtered by:",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 13.sp,
                        )
                        // Sends an empty string to clear the filter and then closes the dialog.
                        FilterChip(
                            selected = true,
                            onClick = { onSelectTag(""); onDismiss() },
                            label = { Text(activeTag) },
                            trailingIcon = {
                                Icon(Icons.Default.Close, contentDescription = "Clear filter")
                            },
                        )
                    }
                }

                // Tag cloud — compact Text pills (not interactive chips).
                FlowRow(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalArrangement = Arrangement.Center,
                    maxItemsInEachRow = Int.MAX_VALUE,
                ) {
                    // When every tag has the same count, the range is zero and the ratio is fixed
                    // at 0.5 to avoid dividing by zero. With counts from 2 to 11, the tag with 11
                    // gets ratio 1, which gives 38sp, alpha 1 and Bold; the tag with 2 gets ratio
                    // 0, which gives 13sp, alpha 0.45 and Normal.
                    shuffled.forEach { tag ->
                        val ratio = if (maxCount > minCount) {
                            (tag.count - minCount) / (maxCount - minCount)
                        } else 0.5f
                        val fontSize = (13f + ratio * 25f).sp
                        val alpha = (0.45f + ratio * 0.55f)
                        // The thresholds are strict, so a ratio of exactly 0.6 is Medium and a
                        // ratio of 0.33 is also Medium.
                        val fontWeight = when {
                            ratio > 0.6f -> FontWeight.Bold
                            ratio > 0.3f -> FontWeight.Medium
                            else -> FontWeight.Normal
                        }
                        val isActive = tag.name == activeTag
                        // The active tag uses a fixed opaque colour whatever its count, so it
                        // stands out even when it is rare.
                        val tagColor = if (isActive) Color(0xFF818CF8) else Color.White.copy(alpha = alpha)

                        // The count suffix is half the tag's font size with a floor of 9sp, so a
                        // 13sp tag gets a 9sp count instead of 6.5sp.
                        val countFontSize = (fontSize.value * 0.50f).coerceAtLeast(9f).sp
                        val displayText = buildAnnotatedString {
                            append(tag.name)
                            // The count is drawn at half the tag colour's opacity, so a tag at
                            // alpha 0.45 shows its count at 0.225.
                            withStyle(
                                SpanStyle(
                                    color = tagColor.copy(alpha = tagColor.alpha * 0.5f),
                                    fontSize = countFontSize,
                                    baselineShift = BaselineShift.Subscript,
                                ),
                            ) {
                                append(" ${tag.count}")
                            }
                        }

                        // Tapping the tag that is already active passes an empty string, which
                        // turns the filter off; any other tag passes its own name. In both cases
                        // the dialog then closes.
                        Text(
                            text = displayText,
                            color = tagColor,
                            fontSize = fontSize,
                            fontWeight = fontWeight,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .clickable { onSelectTag(if (isActive) "" else tag.name); onDismiss() }
                                .padding(horizontal = 7.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

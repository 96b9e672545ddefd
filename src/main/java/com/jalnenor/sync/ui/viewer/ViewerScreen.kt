/*
 * Full-screen viewer for a list of media items, with page swipes, image zoom, looping video with
 * controls, overlays and an action sheet. ViewerScreen keeps the swipe state locally and passes
 * it, along with the live state holder, to detectViewerSwipes. During a drag it draws the current
 * page plus its neighbour, each keyed by item id. ImagePage and VideoPage hold their own zoom or
 * player state and route taps and long presses to small gesture classes. VideoPage builds one
 * ExoPlayer per page, plays it only while the page is current, and polls it twice a second.
 */
package com.jalnenor.sync.ui.viewer

import android.view.TextureView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.jalnenor.sync.data.api.GifItem
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlinx.coroutines.delay

/**
 * The current item full screen on black. A drag along either axis slides in the previous or next
 * item (wrapping around), a tap toggles the overlays and a long press opens the action sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewerScreen(
    viewModel: ViewerViewModel = hiltViewModel(),
    onBack: () -> Unit,
    onOpenDetails: (GifItem) -> Unit,
    onTagClick: (String) -> Unit,
) {
    // The State holder itself, not just its value, goes to detectViewerSwipes and ViewerOverlay.
    // pointerInput(Unit) never restarts, so its block can only see later state through the holder,
    // not through a captured snapshot.
    val uiState = viewModel.state.collectAsState()
    val state = uiState.value
    val scope = rememberCoroutineScope()
    // This is the page actually drawn. It starts at scrollIndex, the effect below copies
    // currentIndex into it, and it is also handed to the swipe code.
    val renderedIndex = remember { mutableIntStateOf(state.scrollIndex) }
    // Swipe axis and offset are shared with detectViewerSwipes and read below to place the pages;
    // a null axis draws no neighbour.
    val swipeAxis = remember { mutableStateOf<SwipeAxis?>(null) }
    val swipeOffset = remember { mutableFloatStateOf(0f) }
    val isSwipeSettling = remember { mutableStateOf(false) }
    // Set by long presses on a page, and cleared by the sheet's dismiss or by any of its actions.
    val showActionSheet = remember { mutableStateOf(false) }
    val overlayContent = Color.White

    // Loading and deleting move the index inside the view model; the rendered page follows.
    LaunchedEffect(state.currentIndex, state.items.size) {
        // The effect is also keyed on the item count, so a delete that leaves currentIndex
        // unchanged still resyncs the rendered page.
        renderedIndex.intValue = state.currentIndex
    }
    // getOrNull yields null for an empty list or an index past the end; then no page is drawn and
    // the sheet stays hidden.
    val currentItem = state.items.getOrNull(renderedIndex.intValue)

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // Page width and height come from the pointer scope's size, so the gesture code
                // works in the same pixels as the page offsets below.
                detectViewerSwipes(
                    state = uiState,
                    pageWidth = size.width.toFloat(),
                    pageHeight = size.height.toFloat(),
                    swipeAxis = swipeAxis,
                    swipeOffset = swipeOffset,
                    isSwipeSettling = isSwipeSettling,
                    renderedIndex = renderedIndex,
                    viewModel = viewModel,
                    scope = scope,
                )
            },
    ) {
        val axis = swipeAxis.value
        val offset = swipeOffset.floatValue
        // Each entry pairs a page with its pixel offset along the swipe axis, and the current page
        // is added first.
        val pages = mutableListOf<Pair<VisibleMediaPage, Float>>()
        currentItem?.let { pages += VisibleMediaPage(it, isCurrent = true) to offset }
        // With a single item, the neighbour would be the same item under the same key, so at least
        // two items are needed; a zero offset needs no neighbour.
        if (currentItem != null && axis != null && offset != 0f && state.items.size > 1) {
            // Same rule as detectViewerSwipes: right or down shows the previous item. The neighbour
            // sits one page behind the current one on the drag's side.
            val isPrevious = offset > 0f
            // floorMod wraps the index at both ends: with 5 items, the previous of 0 is 4 and the
            // next of 4 is 0.
            val neighbour = Math.floorMod(renderedIndex.intValue + if (isPrevious) -1 else 1, state.items.size)
            // The neighbour sits one full page away, measured along the drag's axis.
            val axisSize = if (axis == SwipeAxis.Vertical) constraints.maxHeight else constraints.maxWidth
            // For a 1080 px wide page dragged 120 px right, the previous item is placed at 120 -
            // 1080 = -960, so its right edge follows the finger.
            pages += VisibleMediaPage(state.items[neighbour], isCurrent = false) to offset - sign(offset) * axisSize
        }
        for ((page, pageOffset) in pages) {
            // Keyed by id, so a neighbour keeps its player and zoom when it becomes current.
            key(page.item.id) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .offset {
                            // Only the swipe axis is shifted, and with no axis set the offset is
                            // applied horizontally.
                            if (axis == SwipeAxis.Vertical) IntOffset(0, pageOffset.roundToInt())
                            else IntOffset(pageOffset.roundToInt(), 0)
                        },
                ) {
                    // Only items whose mediaType is exactly "video" get a player; every other type
                    // is shown as an image.
                    if (page.item.mediaType == "video") {
                        // Video controls follow the same showOverlays flag as the screen's
                        // overlays.
                        VideoPage(page, viewModel, showActionSheet, state.showOverlays)
                    } else {
                        ImagePage(page, viewModel, showActionSheet)
                    }
                }
            }
        }
        // The spinner is drawn over the pages, and the overlay, error and share layers declared
        // after it draw above it in that order.
        if (state.isLoading) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = overlayContent)
        }
        if (state.showOverlays) {
            ViewerOverlay(currentItem, onBack, overlayContent, renderedIndex, uiState, onTagClick)
        }
        // The error banner stays centred over the content until Dismiss calls clearError.
        state.error?.let { error ->
            Surface(
                color = MaterialTheme.colorScheme.errorContainer,
                modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(16.dp),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        error,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        fontSize = 12.sp,
                    )
                    TextButton(onClick = { viewModel.clearError() }) { Text("Dismiss") }
                }
            }
        }
        // This panel is shown for as long as the state reports a share being prepared.
        if (state.isSharing) {
            Surface(
                modifier = Modifier.align(Alignment.Center),
                shape = MaterialTheme.shapes.medium,
                color = Color.Black.copy(alpha = 0.72f),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = overlayContent, strokeWidth = 3.dp)
                    Text("Preparing share...", color = overlayContent)
                }
            }
        }
    }

    // The sheet needs both the flag and an item. If the item disappears, the sheet goes with it
    // while the flag stays set.
    if (showActionSheet.value && currentItem != null) {
        ModalBottomSheet(onDismissRequest = { showActionSheet.value = false }) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 8.dp)) {
                Text(
                    currentItem.originalName,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    modifier = Modifier.padding(horizontal = 18.dp),
                )
                // The icon and label follow the item's favourite flag as of the latest
                // recomposition.
                SheetAction(
                    if (currentItem.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    if (currentItem.isFavorite) "Remove favorite" else "Favorite",
                    showActionSheet,
                ) { viewModel.toggleFavorite() }
                // Share takes a ShareItemAction built on the view model as its click handler,
                // whereas the WhatsApp entry calls shareItem directly with whatsappOnly set.
                SheetAction(Icons.Filled.Share, "Share", showActionSheet, ShareItemAction(viewModel))
                SheetAction(Icons.Filled.Send, "Share to WhatsApp", showActionSheet) {
                    viewModel.shareItem(whatsappOnly = true)
                }
                // Details receives the item captured when the sheet was last composed.
                SheetAction(Icons.Filled.Info, "Details", showActionSheet) { onOpenDetails(currentItem) }
                SheetAction(Icons.Filled.Delete, "Delete", showActionSheet) {
                    // The last item gone leaves nothing to show, so the viewer closes.
                    viewModel.deleteItem(onDeleted = onBack)
                }
            }
        }
    }
}

/** One action of the sheet; it closes the sheet before the action runs. */
@Composable
private fun SheetAction(
    icon: ImageVector,
    label: String,
    showActionSheet: MutableState<Boolean>,
    onClick: () -> Unit,
) {
    // The whole row is clickable, and the icon has no content description because the label
    // already names the action.
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable {
            showActionSheet.value = false
            onClick()
        },
    )
}

// transformable with canPan is still experimental in foundation 1.7.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ImagePage(
    page: VisibleMediaPage,
    viewModel: ViewerViewModel,
    showActionSheet: MutableState<Boolean>,
) {
    // Each page enters composition at 1x with no pan.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // Each gesture multiplies the scale and clamps it to 1..5, so 4 x 1.5 = 6 becomes 5; pan only
    // accumulates while the image is zoomed.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
        // Back at 1x the pan resets, so the image sits centred again.
        offsetX.floatValue = if (scale.floatValue > 1f) offsetX.floatValue + panChange.x else 0f
        offsetY.floatValue = if (scale.floatValue > 1f) offsetY.floatValue + panChange.y else 0f
    }
    // getDisplayUrl supplies the image, which is fitted whole inside the page before any zoom.
    AsyncImage(
        model = viewModel.getDisplayUrl(page.item),
        contentDescription = page.item.originalName,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(page) {
                // pointerInput is keyed on page, so the handlers restart whenever the page value
                // changes, e.g. when isCurrent flips. Double tap gets the three zoom states
                // directly.
                detectTapGestures(
                    onTap = ImagePageTap(PageOverlayToggle(page, viewModel)),
                    onDoubleTap = ImagePageDoubleTapZoom(scale, offsetX, offsetY),
                    onLongPress = ImagePageLongPress(ActionSheetOpener(page, showActionSheet)),
                )
            }
            // One finger pans only a zoomed image; at 1x the drag is left to the page swipe.
            .transformable(transformState, canPan = { scale.floatValue > 1f })
            .graphicsLayer(
                scaleX = scale.floatValue,
                scaleY = scale.floatValue,
                translationX = offsetX.floatValue,
                translationY = offsetY.floatValue,
            ),
    )
}

/**
 * Plays one video item in a TextureView with its own looping ExoPlayer. It shows buffering and
 * errors and, on the current page, a seek bar, play and mute buttons and the time. Player state is
 * polled rather than pushed, and taps and long presses go through the same overlay and sheet
 * classes as images.
 */
@Composable
private fun VideoPage(
    page: VisibleMediaPage,
    viewModel: ViewerViewModel,
    showActionSheet: MutableState<Boolean>,
    showControls: Boolean,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one player for as long as this page stays composed. prepare starts loading at
    // once, so a neighbour page begins buffering before it becomes current.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(viewModel.getFullUrl(page.item)))
            // Videos loop like the GIFs beside them.
            repeatMode = Player.REPEAT_MODE_ONE
            prepare()
        }
    }
    // These hold what the controls show. isBuffering starts true, so the spinner shows until it is
    // cleared.
    val isPlaying = remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }
    // Handed with isMuted to VideoMuteToggle; it starts at full volume.
    val lastAudibleVolume = remember { mutableFloatStateOf(1f) }
    val isBuffering = remember { mutableStateOf(true) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    // isSeeking and sliderPositionMs are handed to the slider's change and finish handlers, and
    // the poll below skips the position while isSeeking is true.
    val isSeeking = remember { mutableStateOf(false) }
    val sliderPositionMs = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }

    // Effects are disposed in reverse order, so the player is released after its listeners go.
    DisposableEffect(exoPlayer) { VideoPagePlayerDisposable(exoPlayer) }
    DisposableEffect(exoPlayer) {
        val listener = VideoPageListener(isBuffering, playbackError)
        exoPlayer.addListener(listener)
        VideoPageExoPlayerDisposable(exoPlayer, listener)
    }
    DisposableEffect(lifecycleOwner, exoPlayer) {
        // Playback stops when the activity pauses, so no sound goes on in the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                exoPlayer.pause()
                isPlaying.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        VideoPageLifecycleDisposable(lifecycleOwner, observer)
    }
    // Only the current page plays; the position, duration and play state are polled from the
    // player, and the position is left alone while the slider is dragged.
    LaunchedEffect(exoPlayer, page.isCurrent) {
        // A neighbour drawn mid-swipe is prepared but held paused. When it becomes current, the
        // effect restarts with isCurrent true and playback begins.
        exoPlayer.playWhenReady = page.isCurrent
        while (true) {
            if (!isSeeking.value) positionMs.longValue = exoPlayer.currentPosition
            // ExoPlayer reports an unknown duration as a negative constant, which is clamped to 0
            // until the real length is known.
            durationMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
            isPlaying.value = exoPlayer.isPlaying
            // delay suspends, so the loop ends when the effect is cancelled by a key change or by
            // the page leaving composition.
            delay(500)
        }
    }

    Box(Modifier.fillMaxSize()) {
        val item = page.item
        // The factory hands the TextureView to the player once. A 1920 x 1080 item gets a 1.78
        // aspect ratio, while a zero width or height fills the page.
        AndroidView(
            factory = { TextureView(it).also(exoPlayer::setVideoTextureView) },
            modifier = Modifier
                .align(Alignment.Center)
                .then(
                    if (item.width > 0 && item.height > 0) Modifier.aspectRatio(item.width.toFloat() / item.height)
                    else Modifier.fillMaxSize(),
                ),
        )
        // A transparent layer over the video takes taps and long presses and carries the
        // accessibility label.
        Box(
            Modifier
                .fillMaxSize()
                .semantics { contentDescription = item.originalName }
                .pointerInput(page) {
                    detectTapGestures(
                        onTap = VideoPageTap(PageOverlayToggle(page, viewModel)),
                        onLongPress = VideoPageLongPress(ActionSheetOpener(page, showActionSheet)),
                    )
                },
        )
        if (isBuffering.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
        playbackError.value?.let {
            Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(24.dp))
        }
        // Controls appear only on the current page with overlays on, never on a sliding neighbour.
        if (showControls && page.isCurrent) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // The slider shows the polled position. The range's upper end is at least 1 ms, so
                // it never collapses to 0..0 before the duration is known.
                Slider(
                    value = positionMs.longValue.toFloat(),
                    onValueChange = VideoSeekChange(isSeeking, sliderPositionMs, positionMs),
                    onValueChangeFinished = VideoSeekFinished(exoPlayer, sliderPositionMs, durationMs, isSeeking),
                    valueRange = 0f..durationMs.longValue.coerceAtLeast(1L).toFloat(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icons are called inside lambdas: the Compose compiler gives a class that
                    // extends a composable function type no working invoke for IconButton to call.
                    IconButton(onClick = VideoPlayPauseToggle(exoPlayer, isPlaying), content = { VideoPlayPauseIcon(isPlaying)() })
                    IconButton(
                        onClick = VideoMuteToggle(exoPlayer, lastAudibleVolume, isMuted),
                        content = { VideoMuteIcon(isMuted)() },
                    )
                    Spacer(Modifier.weight(1f))
                    // The time label uses the polled values, so it updates on each poll.
                    Text(
                        "${formatTime(positionMs.longValue)} / ${formatTime(durationMs.longValue)}",
                        color = Color.White,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** Minutes and seconds; 75000 ms gives "1:15". */
private fun formatTime(ms: Long) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

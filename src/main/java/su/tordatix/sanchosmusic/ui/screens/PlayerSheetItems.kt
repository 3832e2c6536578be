/*
 * Builds the player sheet as rows of a single lazy list: four fixed rows (close, current track
 * with controls, volume, queue header), then one row per queue entry. Because of this layout,
 * lazy-list indices and queue indices differ by QUEUE_FIRST_LAZY_INDEX. Drag gestures report lazy
 * indices to DragDropState, and actual() maps them back to queue positions, clamped to the queue.
 * Tap and remove callbacks take queue indices directly.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.player.PlayerUiState
import su.tordatix.sanchosmusic.ui.components.DragDropState
import su.tordatix.sanchosmusic.ui.theme.ice

/** Rows of the list before the first queue entry: the close button, the track, volume, the queue header. */
private const val QUEUE_FIRST_LAZY_INDEX = 4

/** The queue index of a lazy row, clamped to the queue. */
internal fun List<TrackDto>.actual(lazyIndex: Int): Int = (lazyIndex - QUEUE_FIRST_LAZY_INDEX).coerceIn(0, lastIndex.coerceAtLeast(0))

/**
 * Shows only the track-count text for the given player state.
 */
@Composable
internal fun QueueSurfaceContent(playerState: PlayerUiState) {
    TrackCountText(playerState)
}

/**
 * The sheet as one scrolling list: the track with its controls, the volume, then the queue, whose
 * rows play on tap, are removed by their button and dragged by their handle.
 */
internal fun LazyListScope.playerSheetItems(
    playerState: PlayerUiState,
    onDismiss: () -> Unit,
    track: TrackDto,
    baseUrl: String,
    onSeek: (Float) -> Unit,
    onPrevious: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit,
    onVolume: (Float) -> Unit,
    dragDropState: DragDropState,
    playQueueIndex: (Int) -> Unit,
    removeQueueItem: (Int) -> Unit,
) {
    // The first of the four fixed rows; adding or removing a row above the queue requires changing
    // QUEUE_FIRST_LAZY_INDEX, or drags and actual() point at the wrong entry.
    item { IconButton(onClick = onDismiss) { Icon(Icons.Rounded.KeyboardArrowDown, "Свернуть", tint = ice) } }
    item { PlayerSheetItemContent(playerState, track, baseUrl, onSeek, onPrevious, onToggle, onNext) }
    item { VolumeItem(playerState, onVolume) }
    item { with(QueueHeaderItem(playerState)) { invoke() } }
    // itemsIndexed counts from 0 within the queue, so index is already the queue position, which
    // is what playQueueIndex and removeQueueItem receive.
    itemsIndexed(playerState.queue) { index, queueTrack ->
        Row(Modifier.fillMaxWidth().clickable(onClick = PlayQueueIndexAction(playQueueIndex, index)), verticalAlignment = Alignment.CenterVertically) {
            // The current row is matched by position and not by track, so a track queued twice is
            // marked only where it is playing.
            QueueRowNumber(isCurrent = index == playerState.currentIndex, index = index)
            Text(queueTrack.title.orEmpty(), color = ice, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            IconButton(onClick = RemoveQueueItemAction(removeQueueItem, index)) { Icon(Icons.Rounded.Close, "Убрать", tint = ice) }
            Icon(
                Icons.Rounded.DragHandle,
                "Перетащить",
                tint = ice,
                modifier = Modifier.pointerInput(index) {
                    detectDragGesturesAfterLongPress(
                        onDragStart = DragStartAction(dragDropState, QUEUE_FIRST_LAZY_INDEX + index),
                        onDragEnd = DragInterruptedAction(dragDropState),
                        onDragCancel = DragCancelAction(dragDropState),
                        onDrag = DragAction(dragDropState),
                    )
                },
            )
        }
    }
}

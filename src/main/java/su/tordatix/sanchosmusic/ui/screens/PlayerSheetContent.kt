/*
 * Builds the full-screen player sheet as a night-background box holding one lazy column whose rows
 * come from playerSheetItems. The column's list state is shared with a drag-drop state, so rows
 * dragged in the column are reported as moves that end up in moveQueueItem.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.player.PlayerUiState
import su.tordatix.sanchosmusic.ui.components.dragContainer
import su.tordatix.sanchosmusic.ui.components.rememberDragDropState
import su.tordatix.sanchosmusic.ui.theme.night

@Composable
private fun PlayerSheetContent(
    playerState: PlayerUiState,
    moveQueueItem: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
    track: TrackDto,
    baseUrl: String,
    onSeek: (Float) -> Unit,
    onPrevious: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit,
    onVolume: (Float) -> Unit,
    playQueueIndex: (Int) -> Unit,
    removeQueueItem: (Int) -> Unit
) {
    Box(modifier = Modifier.fillMaxSize().background(night)) {
        // Kept outside the column so this one state object drives both the LazyColumn scrolling
        // and the drag-drop tracking built from it on the next line.
        val lazyListState = rememberLazyListState()
        // Drag positions pass through playerState.queue.actual before reaching moveQueueItem, so
        // the callback receives the converted indices, not the raw positions the drag reports.
        val dragDropState = rememberDragDropState(lazyListState, onMove = { from, to -> moveQueueItem(playerState.queue.actual(from), playerState.queue.actual(to)) })
        // dragContainer attaches drag handling to the whole column, and the same dragDropState is
        // then handed to playerSheetItems.
        LazyColumn(modifier = Modifier.dragContainer(dragDropState), state = lazyListState, contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            playerSheetItems(playerState, onDismiss, track, baseUrl, onSeek, onPrevious, onToggle, onNext, onVolume, dragDropState, playQueueIndex, removeQueueItem)
        }
    }
}

@file:JvmName("DragDropStateKt")

package su.tordatix.sanchosmusic.ui.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

@Composable
fun rememberDragDropState(
    lazyListState: LazyListState = rememberLazyListState(),
    onMove: (Int, Int) -> Unit
): DragDropState {
    // Keyed on onMove too, so passing a new lambda each recomposition recreates the state and
    // drops an in-progress drag.
    return remember(lazyListState, onMove) {
        DragDropState(lazyListState, onMove)
    }
}

/**
 * Modifier that attaches a long-press drag-and-drop gesture to the list container and forwards
 * the gesture events to [dragDropState].
 */
fun Modifier.dragContainer(dragDropState: DragDropState): Modifier {
    // Keyed on the state, so the gesture detector restarts whenever a different DragDropState is
    // supplied.
    return pointerInput(dragDropState) {
        // Ending and cancelling both clear the drag; no separate drop callback exists, as onMove
        // has already applied each swap.
        detectDragGesturesAfterLongPress(
            onDragStart = { offset -> dragDropState.onDragStart(offset) },
            onDragEnd = { dragDropState.onDragInterrupted() },
            onDragCancel = { dragDropState.onDragInterrupted() },
            onDrag = { change, dragAmount ->
                change.consume()
                dragDropState.onDrag(dragAmount)
            }
        )
    }
}

/*
 * Lets the user reorder a lazy list by long-pressing an item and dragging it vertically. The
 * modifier turns pointer gestures into calls on DragDropState, which finds the item under the
 * finger among the visible items and tracks how far it has been dragged. When the dragged item
 * overlaps a neighbour, it reports the swap through onMove and moves to the neighbour's slot. Drag
 * start must come before any drag event, and ending or cancelling the drag clears all state.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

class DragDropState(
    /**
     * The underlying [LazyListState] associated with the list that is to be reordered.
     */
    val lazyListState: LazyListState,
    private val onMove: (fromIndex: Int, toIndex: Int) -> Unit
) {
    /**
     * Vertical travel measured from the top of the slot the item currently occupies, so it is
     * rebased after every move.
     */
    var draggedDistance by mutableStateOf(0f)
    var initiallyDraggedElement by mutableStateOf<LazyListItemInfo?>(null)
    var currentDraggedElementIndex by mutableStateOf<Int?>(null)

    /**
     * Both bounds of the range are inclusive, so a y exactly on a shared edge picks the earlier
     * visible item; a press on no item leaves the drag inactive.
     */
    fun onDragStart(offset: Offset) {
        val item = lazyListState.layoutInfo.visibleItemsInfo.find { item ->
            offset.y.toInt() in item.offset..(item.offset + item.size)
        } ?: return
        initiallyDraggedElement = item
        currentDraggedElementIndex = item.index
    }

    /** Starts a drag for the visible item with the given index. */
    fun onDragStartForIndex(itemIndex: Int) {
        val item = lazyListState.layoutInfo.visibleItemsInfo.find { it.index == itemIndex } ?: return
        initiallyDraggedElement = item
        currentDraggedElementIndex = itemIndex
    }

    fun onDragInterrupted() {
        initiallyDraggedElement = null
        currentDraggedElementIndex = null
        draggedDistance = 0f
    }

    /**
     * The distance still accumulates while no drag is active; only onDragInterrupted zeroes it.
     */
    fun onDrag(offset: Offset) {
        draggedDistance += offset.y

        val currentDragging = initiallyDraggedElement ?: return
        // The top of the slot the item sits in now; draggedDistance is relative to it.
        val slotOffset = lazyListState.layoutInfo.visibleItemsInfo
            .find { it.index == currentDraggedElementIndex }?.offset ?: currentDragging.offset
        val startOffset = slotOffset + draggedDistance
        val endOffset = currentDragging.size + startOffset

        val currentDraggingIndex = currentDraggedElementIndex ?: return
        // The first visible item that contains either edge of the dragged item wins; this may be
        // the item's own slot, in which case nothing moves.
        val targetItem = lazyListState.layoutInfo.visibleItemsInfo.find { item ->
            (startOffset.toInt() in item.offset..item.offset + item.size) ||
                    (endOffset.toInt() in item.offset..item.offset + item.size)
        }
        if (targetItem != null && targetItem.index != currentDraggingIndex) {
            onMove(currentDraggingIndex, targetItem.index)
            currentDraggedElementIndex = targetItem.index
            // If the slot is at 100, the distance is 60 and the target is at 150, the distance
            // becomes 10, so the item's top stays at 160 relative to its new slot.
            draggedDistance += (slotOffset - targetItem.offset)
        }
    }
}

@Composable
fun rememberDragDropState(
    lazyListState: LazyListState = rememberLazyListState(),
    onMove: (Int, Int) -> Unit
): DragDropState {
    // Keying on both arguments gives a fresh state whenever the list state or callback changes.
    return remember(lazyListState, onMove) {
        DragDropState(lazyListState, onMove)
    }
}

/**
 * Modifier that attaches a long-press drag-and-drop gesture to the list container and forwards
 * the gesture events to [dragDropState].
 */
fun Modifier.dragContainer(dragDropState: DragDropState): Modifier {
    // The pointer input is keyed on the state, so a new state restarts gesture detection;
    // consuming each change stops the list from also scrolling.
    return pointerInput(dragDropState) {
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

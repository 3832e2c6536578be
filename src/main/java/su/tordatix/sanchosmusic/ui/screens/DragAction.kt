/*
 * Forwards each drag movement to the shared DragDropState as a plain function object.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import su.tordatix.sanchosmusic.ui.components.DragDropState

internal class DragAction(
    private val dragDropState: DragDropState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Offset,
    ) {
        // Consumed first so other pointer handlers skip this movement.
        change.consume()
        dragDropState.onDrag(dragAmount)
    }
}

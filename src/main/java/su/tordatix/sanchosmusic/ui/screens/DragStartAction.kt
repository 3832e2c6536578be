/*
 * Starts a drag in DragDropState for the lazy index fixed at construction; the touch offset passed
 * in is ignored.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.ui.geometry.Offset

import su.tordatix.sanchosmusic.ui.components.DragDropState

internal class DragStartAction(
    private val dragDropState: DragDropState,
    private val lazyIndex: Int,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        dragDropState.onDragStartForIndex(lazyIndex)
    }
}

/*
 * Function object that reports a cancelled drag to DragDropState through onDragInterrupted.
 */
package su.tordatix.sanchosmusic.ui.screens

import su.tordatix.sanchosmusic.ui.components.DragDropState

internal class DragCancelAction(
    private val dragDropState: DragDropState,
) : () -> Unit {
    override fun invoke() {
        dragDropState.onDragInterrupted()
    }
}

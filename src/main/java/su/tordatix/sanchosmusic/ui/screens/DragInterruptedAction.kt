/*
 * Function object that tells DragDropState the current drag was interrupted, taking no arguments.
 */
package su.tordatix.sanchosmusic.ui.screens

import su.tordatix.sanchosmusic.ui.components.DragDropState

internal class DragInterruptedAction(
    private val dragDropState: DragDropState,
) : () -> Unit {
    override fun invoke() {
        dragDropState.onDragInterrupted()
    }
}

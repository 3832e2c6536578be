/*
 * Binds a queue index to the remove callback as a zero-argument function.
 */
package su.tordatix.sanchosmusic.ui.screens

internal class RemoveQueueItemAction(
    private val removeQueueItem: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        removeQueueItem(index)
    }
}

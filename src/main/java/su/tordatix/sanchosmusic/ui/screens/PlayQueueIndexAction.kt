/*
 * Binds a queue index to the play callback as a zero-argument function.
 */
package su.tordatix.sanchosmusic.ui.screens

internal class PlayQueueIndexAction(
    private val playQueueIndex: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        playQueueIndex(index)
    }
}

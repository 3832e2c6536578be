/*
 * Holds a snapshot of one download as shown on screen, with progress and error.
 */
package su.tordatix.sanchosmusic.ui

data class DownloadUiState(
    val title: String,
    val status: String,
    val phase: String = "queue",
    val progress: Float = 0f,
    val error: String? = null,
)

/*
 * Draws one row of a lazy track list: it picks the track at an index and passes it to TrackItem
 * with playback flags and handlers. Tapping a row reports the results list plus the index, while
 * the other actions report only the row's track.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.ui.components.TrackItem

class SearchTabItemsIndexedContent(
    private val items: List<TrackDto>,
    private val baseUrl: String,
    private val currentTrackId: Int?,
    private val isPlaying: Boolean,
    private val onTrackLike: (TrackDto) -> Unit,
    private val onTrackDownload: (TrackDto) -> Unit,
    private val onAddToQueue: (TrackDto) -> Unit,
    private val onDeleteFromLibrary: (TrackDto) -> Unit,
    private val onAddToPlaylist: (TrackDto) -> Unit,
    private val onTrackClick: (List<TrackDto>, Int) -> Unit,
    private val results: List<TrackDto>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, and the same index is handed to onTrackClick together
        // with results, so both lists are expected to line up.
        val track = items[index]
        // A null currentTrackId marks no row as current; with currentTrackId 7, only the track
        // whose id is 7 is current, while isPlaying goes to every row unchanged.
        TrackItem(
            track = track,
            baseUrl = baseUrl,
            isCurrentTrack = currentTrackId != null && track.id == currentTrackId,
            isPlaying = isPlaying,
            onClick = {
                onTrackClick(results, index)
            },
            // Per-track callbacks are cached until the callback or the track changes
            onLike = remember(onTrackLike, track) {
                { onTrackLike(track) }
            },
            onDownload = remember(onTrackDownload, track) {
                { onTrackDownload(track) }
            },
            onAddToQueue = remember(onAddToQueue, track) {
                { onAddToQueue(track) }
            },
            onDeleteFromLibrary = remember(onDeleteFromLibrary, track) {
                { onDeleteFromLibrary(track) }
            },
            onAddToPlaylist = remember(onAddToPlaylist, track) {
                { onAddToPlaylist(track) }
            },
        )
    }
}

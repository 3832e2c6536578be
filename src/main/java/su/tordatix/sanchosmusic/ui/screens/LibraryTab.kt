/*
 * Builds the library tab as one lazy list: a refresh button on top, an error row with retry when
 * there are no tracks and an error message is set, one row per track, and a spinner while loading.
 * The tab holds no state of its own; it draws the tracks and flags passed in, and every action
 * goes back out through a callback with the track or its list position. Paging is driven by the
 * rows themselves: each row that is composed reports its index, and the caller decides whether to
 * fetch more. On first composition with an empty list it asks for a refresh.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.ui.components.TrackItem
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.neon

@Composable
fun LibraryTab(
    tracks: List<TrackDto>,
    baseUrl: String,
    currentTrackId: Int?,
    isPlaying: Boolean,
    loading: Boolean,
    onRefresh: () -> Unit,
    onLoadMore: (Int) -> Unit,
    onTrackClick: (List<TrackDto>, Int) -> Unit,
    onTrackLike: (TrackDto) -> Unit,
    onTrackDownload: (TrackDto) -> Unit,
    onAddToQueue: (TrackDto) -> Unit,
    onDeleteFromLibrary: (TrackDto) -> Unit,
    onAddToPlaylist: (TrackDto) -> Unit,
    libraryError: String? = null,
) {
    // Keyed on Unit, so the emptiness check runs once when the tab enters composition; if the list
    // empties later, no automatic refresh follows and the button or retry row must be used.
    LaunchedEffect(Unit) { if (tracks.isEmpty()) onRefresh() }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item { RefreshButton(onRefresh) }

        // Если библиотека пуста и есть ошибка — показываем её
        if (libraryError != null && tracks.isEmpty()) {
            // Retry calls the same onRefresh as the top button.
            item { LibraryErrorRow(libraryError, onRefresh) }
        }

        // Indices are positions in tracks, so tapping the third row sends (tracks, 2) to
        // onTrackClick, and that row reports 2 to onLoadMore.
        itemsIndexed(tracks) { index, track ->
            TrackRow(
                index = index,
                track = track,
                allTracks = tracks,
                baseUrl = baseUrl,
                currentTrackId = currentTrackId,
                isPlaying = isPlaying,
                onTrackClick = onTrackClick,
                onTrackLike = onTrackLike,
                onTrackDownload = onTrackDownload,
                onAddToQueue = onAddToQueue,
                onDeleteFromLibrary = onDeleteFromLibrary,
                onAddToPlaylist = onAddToPlaylist,
                onLoadMore = onLoadMore,
            )
        }

        // The spinner is appended after the last track, so during the first load with no tracks it
        // sits directly under the refresh button or the error row.
        if (loading) {
            item { LoadingRow() }
        }
    }
}

@Composable
fun LoadingRow() {
    Box(modifier = Modifier
        .fillMaxWidth()
        .padding(20.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = neon)
    }
}

@Composable
fun SectionTitle(text: String, action: (() -> Unit)? = null) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        color = ice,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            .then(if (action != null) Modifier.clickable(onClick = action) else Modifier)
    )
}

/**
 * A library row; showing it reports its index through onLoadMore, so the list asks for the next
 * page as its end comes into view.
 */
@Composable
fun TrackRow(
    index: Int,
    track: TrackDto,
    allTracks: List<TrackDto>,
    baseUrl: String,
    currentTrackId: Int?,
    isPlaying: Boolean,
    onTrackClick: (List<TrackDto>, Int) -> Unit,
    onTrackLike: (TrackDto) -> Unit,
    onTrackDownload: (TrackDto) -> Unit,
    onAddToQueue: (TrackDto) -> Unit,
    onDeleteFromLibrary: (TrackDto) -> Unit,
    onAddToPlaylist: (TrackDto) -> Unit,
    onLoadMore: (Int) -> Unit,
) {
    // Keyed on index and list size, so the report fires when the row is composed and again
    // whenever the list grows. For example, with 20 tracks the last row reports 19, and after a
    // page brings the list to 40, every row still on screen reports again.
    LaunchedEffect(index, allTracks.size) { onLoadMore(index) }
    TrackItem(
        track = track,
        baseUrl = baseUrl,
        isCurrentTrack = track.id == currentTrackId,
        isPlaying = isPlaying,
        onClick = { onTrackClick(allTracks, index) },
        onLike = { onTrackLike(track) },
        onDownload = { onTrackDownload(track) },
        onAddToQueue = { onAddToQueue(track) },
        onDeleteFromLibrary = { onDeleteFromLibrary(track) },
        onAddToPlaylist = { onAddToPlaylist(track) },
    )
}

@Composable
fun RefreshButton(onRefresh: () -> Unit) {
    TextButton(onClick = onRefresh, modifier = Modifier.padding(horizontal = 8.dp)) {
        // The icon has no description because the label beside it names the action.
        Icon(Icons.Rounded.Refresh, contentDescription = null, tint = neon)
        Spacer(Modifier.width(8.dp))
        Text("Обновить", color = neon)
    }
}

@Composable
fun LibraryErrorRow(message: String, onRetry: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the message all width left over after the button, so a long message
        // wraps instead of pushing retry off screen.
        Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("Повторить", color = neon) }
    }
}

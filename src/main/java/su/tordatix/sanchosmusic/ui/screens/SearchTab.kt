/*
 * Renders the search screen: a query field on top, then one scrolling list with library matches,
 * YouTube matches and an optional loading row. Only the query text is held here. Results, the
 * loading flag and playback state all come from the caller, and the caller does the searching
 * through onSearch. Library rows report the whole result list plus the tapped position, while
 * YouTube rows only offer adding the track to the library.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.data.YouTubeTrackDto
import su.tordatix.sanchosmusic.ui.components.CoverImage
import su.tordatix.sanchosmusic.ui.components.TrackItem
import su.tordatix.sanchosmusic.ui.theme.ice

@Composable
fun SearchTab(
    results: List<TrackDto>,
    youtubeResults: List<YouTubeTrackDto>,
    baseUrl: String,
    currentTrackId: Int?,
    isPlaying: Boolean,
    loading: Boolean,
    onSearch: (String) -> Unit,
    onExplicitYoutubeSearch: () -> Unit,
    onTrackClick: (List<TrackDto>, Int) -> Unit,
    onTrackLike: (TrackDto) -> Unit,
    onTrackDownload: (TrackDto) -> Unit,
    onAddToQueue: (TrackDto) -> Unit,
    onDeleteFromLibrary: (TrackDto) -> Unit,
    onAddYoutubeToLibrary: (YouTubeTrackDto) -> Unit,
    onAddToPlaylist: (TrackDto) -> Unit
) {
    // rememberSaveable keeps the typed text across recomposition and configuration changes such as
    // rotation; the result lists are not held here.
    var query by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        // Every edit updates query and then calls onSearch, so the caller sees each intermediate
        // text, including an empty one when the field is cleared. The keyboard Search action calls
        // onSearch again with the same text, so the caller may receive the same query twice in a
        // row.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; onSearch(it) },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            placeholder = { Text("Поиск") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch(query) })
        )
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            // The header and rows appear only for a non-empty list, so an empty result shows no
            // "Ваша музыка" section at all.
            if (results.isNotEmpty()) {
                item { SectionTitle("Ваша музыка") }
                // The index lets a click pass the full list with a position, for example tapping
                // the third row calls onTrackClick(results, 2).
                itemsIndexed(
                    items = results
                ) { index, track ->
                    TrackItem(
                        track = track,
                        baseUrl = baseUrl,
                        isCurrentTrack = track.id == currentTrackId,
                        isPlaying = isPlaying,
                        onClick = { onTrackClick(results, index) },
                        onLike = { onTrackLike(track) },
                        onDownload = { onTrackDownload(track) },
                        onAddToQueue = { onAddToQueue(track) },
                        onDeleteFromLibrary = { onDeleteFromLibrary(track) },
                        onAddToPlaylist = { onAddToPlaylist(track) }
                    )
                }
            }
            if (youtubeResults.isNotEmpty()) {
                // The header gets onExplicitYoutubeSearch, but it exists only once YouTube results
                // are already non-empty.
                item { SectionTitle("YouTube") { onExplicitYoutubeSearch() } }
                // No key is given, so YouTube rows are identified by their position in the list.
                items(
                    items = youtubeResults
                ) { track ->
                    YouTubeTrackItem(track, baseUrl) { onAddYoutubeToLibrary(track) }
                }
            }
            // The loading row is appended after both sections, so it shows even when both lists
            // are empty.
            if (loading) item { LoadingRow() }
        }
    }
}

@Composable
private fun YouTubeTrackItem(track: YouTubeTrackDto, baseUrl: String, onAdd: () -> Unit) {
    // The text column takes weight 1f, so long titles are ellipsized instead of pushing the add
    // button off the row.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null thumbnail or title is turned into a String with orEmpty before being passed on.
        CoverImage(track.thumbnail.orEmpty(), baseUrl, Modifier.size(52.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis, color = ice, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            // A null, empty or whitespace-only artist falls back to "YouTube"; for example, "  "
            // shows "YouTube". The line is drawn at 58% alpha under the title.
            Text(track.artist?.takeIf { it.isNotBlank() } ?: "YouTube", maxLines = 1, overflow = TextOverflow.Ellipsis, color = ice.copy(alpha = .58f), style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onAdd) { Icon(Icons.Rounded.Add, null) }
    }
}

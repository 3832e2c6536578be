/*
 * Shows either the playlist overview or one open playlist in a single LazyColumn, chosen by
 * whether selectedPlaylist is null. The overview has a create row, the playlists with their covers
 * and counts, and the liked tracks; the open view has a header with back, rename and delete, an
 * optional rename row, and that playlist's tracks. Both modes end with the same TrackItem list,
 * which only the open view extends with "remove from playlist". Typed names live in local state
 * and reach the caller only through onCreate or onRename.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import su.tordatix.sanchosmusic.data.PlaylistDto
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.ui.components.PlaylistCover
import su.tordatix.sanchosmusic.ui.components.TrackItem
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.neon

/**
 * The playlists with their covers and the liked tracks; with a playlist open, its tracks, which can
 * be removed from it, and its rename and delete.
 */
@Composable
fun PlaylistsTab(
    playlists: List<PlaylistDto>,
    likedTracks: List<TrackDto>,
    selectedPlaylist: PlaylistDto?,
    selectedTracks: List<TrackDto>,
    baseUrl: String,
    currentTrackId: Int?,
    isPlaying: Boolean,
    onOpen: (PlaylistDto) -> Unit,
    onClose: () -> Unit,
    onCreate: (String) -> Unit,
    onRename: (PlaylistDto, String) -> Unit,
    onDelete: (PlaylistDto) -> Unit,
    onRemoveTrack: (TrackDto) -> Unit,
    onTrackClick: (List<TrackDto>, Int) -> Unit,
    onTrackLike: (TrackDto) -> Unit,
    onTrackDownload: (TrackDto) -> Unit,
    onAddToQueue: (TrackDto) -> Unit,
    onDeleteFromLibrary: (TrackDto) -> Unit,
    onAddToPlaylist: (TrackDto) -> Unit,
) {
    // Kept while switching between overview and playlist; cleared only after create. A blank value
    // is still passed to onCreate.
    var newName by remember { mutableStateOf("") }
    // Null while the open playlist is not being renamed; keyed by it, so it never follows to another.
    var renaming by remember(selectedPlaylist?.id) { mutableStateOf<String?>(null) }
    // For example, with no playlist open the list below is likedTracks, and with one open it is
    // selectedTracks.
    val tracks = if (selectedPlaylist != null) selectedTracks else likedTracks
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        if (selectedPlaylist == null) {
            item {
                // The field is cleared right after onCreate, without waiting for the result.
                NameRow(newName, { newName = it }, "Новый плейлист", "Создать") {
                    onCreate(newName)
                    newName = ""
                }
            }
            // A tap on a row hands the playlist to onOpen; the open view appears once the caller
            // sets selectedPlaylist.
            items(playlists) { playlist ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(playlist) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlaylistCover(playlist, baseUrl, Modifier.size(56.dp))
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(playlist.name.orEmpty(), color = ice, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A null trackCount is shown as "Треков: 0".
                        Text("Треков: ${playlist.trackCount ?: 0}", color = ice.copy(alpha = .58f), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The header for the liked tracks, which follow in the shared track list.
            item { SectionTitle("Любимые треки") }
        } else {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) { Icon(Icons.Rounded.ArrowBack, "Назад", tint = ice) }
                    Text(selectedPlaylist.name.orEmpty(), color = ice, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Starts renaming with the current name filled in, which makes the rename row
                    // appear.
                    IconButton(onClick = { renaming = selectedPlaylist.name.orEmpty() }) { Icon(Icons.Rounded.Edit, "Переименовать", tint = ice) }
                    // Calls onDelete with the open playlist straight from this button.
                    IconButton(onClick = { onDelete(selectedPlaylist) }) { Icon(Icons.Rounded.Delete, "Удалить плейлист", tint = ice) }
                }
            }
            // The row exists only while renaming is non-null.
            renaming?.let { name ->
                item {
                    NameRow(name, { renaming = it }, "Название", "Сохранить") {
                        // name is the value captured at the latest composition; each keystroke
                        // recomposes, so it is the text on screen.
                        onRename(selectedPlaylist, name)
                        renaming = null
                    }
                }
            }
        }
        // The whole visible list goes to onTrackClick with the tapped index: tapping the third
        // liked track calls onTrackClick(likedTracks, 2).
        itemsIndexed(tracks) { index, track ->
            TrackItem(
                track = track,
                baseUrl = baseUrl,
                isCurrentTrack = track.id == currentTrackId,
                isPlaying = isPlaying,
                onClick = { onTrackClick(tracks, index) },
                onLike = { onTrackLike(track) },
                onDownload = { onTrackDownload(track) },
                onAddToQueue = { onAddToQueue(track) },
                onDeleteFromLibrary = { onDeleteFromLibrary(track) },
                onAddToPlaylist = { onAddToPlaylist(track) },
                onRemoveFromPlaylist = if (selectedPlaylist != null) ({ onRemoveTrack(track) }) else null,
            )
        }
    }
}

/** A name field with the button that takes it. */
@Composable
private fun NameRow(value: String, onValueChange: (String) -> Unit, label: String, action: String, onAction: () -> Unit) {
    // The field takes the remaining width, and the button keeps its natural size.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { PillTextField(value = value, onValueChange = onValueChange, label = label) }
        TextButton(onClick = onAction) {
            Icon(Icons.Rounded.Add, contentDescription = null, tint = neon)
            Text(action, color = neon)
        }
    }
}

/** Chooses the playlist that a track is added to. */
@Composable
fun PlaylistChooser(playlists: List<PlaylistDto>, onChoose: (PlaylistDto) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добавить в плейлист") },
        text = {
            Column {
                // With no playlists, only this text and the cancel button remain, so nothing can
                // be chosen.
                if (playlists.isEmpty()) Text("Плейлистов пока нет")
                playlists.forEach { playlist ->
                    TextButton(onClick = { onChoose(playlist) }) { Text(playlist.name.orEmpty()) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

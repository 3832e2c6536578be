/*
 * Renders one track row with its cover, its title, and an artist line that marks the current
 * track, plus a like button and an overflow menu. Two remembered flags per row drive the pop-ups:
 * showMenu opens the dropdown, and confirmDelete opens the delete dialog. Each menu item's click
 * handler is built from its callback together with showMenu. The delete item receives the
 * confirmDelete flag instead of onDeleteFromLibrary, so the library delete runs only from the
 * dialog's confirm button.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.neon
import su.tordatix.sanchosmusic.ui.theme.violet

/**
 * One track row: a tap plays it, the heart likes it, and the menu holds the other actions. Deleting
 * from the library asks for a confirmation first; "remove from playlist" shows only when given.
 */
@Composable
fun TrackItem(
    track: TrackDto,
    baseUrl: String,
    isCurrentTrack: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onLike: () -> Unit,
    onDownload: () -> Unit,
    onAddToQueue: () -> Unit,
    onDeleteFromLibrary: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onRemoveFromPlaylist: (() -> Unit)? = null,
) {
    // Starts closed; it is set through OpenMenu and reset to false when the menu is dismissed.
    val showMenu = remember { mutableStateOf(false) }
    // While true, the AlertDialog below the row is shown.
    val confirmDelete = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isCurrentTrack) violet.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A missing cover is passed as an empty string together with baseUrl.
        CoverImage(track.coverUrl.orEmpty(), baseUrl, Modifier.size(52.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title.orEmpty(), color = if (isCurrentTrack) neon else ice, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The artist line with its examples: artist "X" on the current, playing track gives "X
            // • играет"; when paused it gives "X"; a blank artist gives "Неизвестный артист".
            Text(
                track.artist.orEmpty().ifBlank { "Неизвестный артист" } + if (isCurrentTrack && isPlaying) " • играет" else "",
                color = ice.copy(alpha = .58f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // LikeIcon receives the whole track, so the heart's look comes from the track data and not
        // from state in this row.
        IconButton(onClick = onLike) { LikeIcon(track) }
        Box {
            IconButton(onClick = OpenMenu(showMenu)) { Icon(Icons.Rounded.MoreVert, "Меню", tint = ice) }
            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                DropdownMenuItem(text = { Text("В очередь") }, onClick = AddToQueueAction(onAddToQueue, showMenu))
                DropdownMenuItem(text = { Text("В плейлист") }, onClick = AddToPlaylistAction(onAddToPlaylist, showMenu))
                // The item appears only when the caller passes this callback; PlaylistsTab passes
                // it only inside an open playlist.
                if (onRemoveFromPlaylist != null) {
                    DropdownMenuItem(text = { Text("Убрать из плейлиста") }, onClick = RemoveFromPlaylistAction(onRemoveFromPlaylist, showMenu))
                }
                DropdownMenuItem(text = { Text("Скачать") }, onClick = DownloadAction(onDownload, showMenu))
                // Does not delete; it only raises confirmDelete so the dialog asks first.
                DropdownMenuItem(text = { Text("Удалить из библиотеки") }, onClick = DeleteRequestAction(confirmDelete, showMenu))
            }
        }
    }
    // Drawn outside the Row so the dialog does not depend on the row's layout; an outside tap and
    // "Отмена" both use the same cancel action.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = CancelDeleteAction(confirmDelete),
            title = { Text("Удалить трек?") },
            text = { Text(track.title.orEmpty()) },
            confirmButton = { TextButton(onClick = ConfirmDeleteAction(onDeleteFromLibrary, confirmDelete)) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = CancelDeleteAction(confirmDelete)) { Text("Отмена") } },
        )
    }
}

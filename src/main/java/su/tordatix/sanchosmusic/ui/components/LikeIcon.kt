/*
 * Shows a filled pink heart when the track is liked, and otherwise an outlined ice heart at 48%
 * opacity.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.pink

@Composable
internal fun LikeIcon(track: TrackDto) {
    // Comparing liked with true treats null the same as false, so a track whose like state is
    // unknown shows the outline.
    Icon(
        if (track.liked == true) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
        contentDescription = "Лайк",
        tint = if (track.liked == true) pink else ice.copy(alpha = .48f)
    )
}

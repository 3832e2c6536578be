/*
 * Shows how many tracks are in the player's queue as a padded, bold, neon label, reading the count
 * fresh from the given state on each recomposition.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import su.tordatix.sanchosmusic.player.PlayerUiState
import su.tordatix.sanchosmusic.ui.theme.neon

@Composable
internal fun TrackCountText(playerState: PlayerUiState) {
    // The number is queue.size, so an empty queue shows 0 followed by the same fixed suffix.
    Text(
        playerState.queue.size.toString() + " треков",
        Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        color = neon,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}

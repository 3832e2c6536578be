/*
 * Draws the queue header as a lazy list item, with a title column on the left and a pill-shaped
 * badge on the right whose contents come from QueueSurfaceContent for the held player state. The
 * composable is an invoke operator on LazyItemScope, so it is called from inside a lazy list item
 * block.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import su.tordatix.sanchosmusic.player.PlayerUiState
import su.tordatix.sanchosmusic.ui.theme.ice as Ice
import su.tordatix.sanchosmusic.ui.theme.neon as Neon

internal class QueueHeaderItem(
    private val playerState: PlayerUiState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // SpaceBetween pushes the title column and the badge to opposite edges of the full-width
        // row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Очередь",
                    color = Ice,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Black,
                )
                // The subtitle uses the same Ice color at 56% alpha so it reads as secondary.
                Text(
                    "Начинается с текущего трека",
                    color = Ice.copy(alpha = .56f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // RoundedCornerShape(50) rounds each corner by half the height, which makes a pill;
            // the fill and border are Neon at 14% and 26% alpha.
            Surface(
                shape = RoundedCornerShape(50),
                color = Neon.copy(alpha = .14f),
                border = BorderStroke(1.dp, Neon.copy(alpha = .26f)),
            ) {
                QueueSurfaceContent(playerState)
            }
        }
    }
}

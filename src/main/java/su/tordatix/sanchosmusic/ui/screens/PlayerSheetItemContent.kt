/*
 * Shows one lazy-list item of the player sheet: square cover art, track title, artist, an optional
 * album line, a seek slider with elapsed and total times, and previous, play/pause and next
 * controls. All values come from the given PlayerUiState and TrackDto, and the only state kept
 * here is the animated artwork scale. Every user action goes straight to the callbacks, so the
 * slider and the play button change only after the caller sends a new state.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.player.PlayerUiState
import su.tordatix.sanchosmusic.ui.components.CoverImage
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.neon
import su.tordatix.sanchosmusic.ui.theme.night

@Composable
internal fun LazyItemScope.PlayerSheetItemContent(
    state: PlayerUiState,
    track: TrackDto,
    baseUrl: String,
    onSeek: (Float) -> Unit,
    onPrevious: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Artwork shrinks slightly while playback is paused
        val artworkScale by animateFloatAsState(
            targetValue = if (state.isPlaying) 1f else 0.93f,
            animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
            label = "artworkScale"
        )
        // aspectRatio(1f) makes the cover a square as wide as the column, so when paused it is
        // drawn at 0.93 of that width, about 7% smaller. The damping ratio of 0.5 is below 1, so
        // the spring overshoots its target before it settles. The clip sits inside the scale, so
        // the rounded corners shrink along with the image.
        CoverImage(
            model = track.coverUrl.orEmpty(),
            baseUrl = baseUrl,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .scale(artworkScale)
                .clip(RoundedCornerShape(8.dp))
        )

        Spacer(Modifier.height(20.dp))
        Text(
            track.title.orEmpty(),
            style = MaterialTheme.typography.headlineSmall,
            color = ice,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // A null or blank artist shows a fixed placeholder label instead of an empty line.
        Text(
            track.artist.orEmpty().ifBlank { "Неизвестный артист" },
            color = ice.copy(alpha = 0.68f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // If the album is null or blank, its line is left out completely and the slider moves up
        // by one text row.
        track.album?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                color = neon.copy(alpha = 0.72f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(16.dp))
        // The slider works with a 0..1 fraction taken from state through progressOf. onSeek gets
        // that fraction on every drag change, not just on release. The thumb only moves if the
        // caller updates state, because value is not held here.
        Slider(
            value = progressOf(state),
            onValueChange = onSeek,
            valueRange = 0f..1f,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Elapsed and total time both go through formatTime, and SpaceBetween pins them to the
            // left and right edges under the slider.
            Text(formatTime(state.positionMs), color = ice.copy(alpha = 0.58f))
            Text(formatTime(state.durationMs), color = ice.copy(alpha = 0.58f))
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onPrevious,
                modifier = Modifier.size(60.dp)
            ) { Text("‹‹", color = ice, style = MaterialTheme.typography.titleLarge) }
            Spacer(Modifier.width(14.dp))
            // The 78dp circle has zero content padding so the large glyph fits centred. The glyph
            // follows isPlaying, so it shows pause while playing and play while paused.
            Button(
                onClick = onToggle,
                shape = CircleShape,
                modifier = Modifier.size(78.dp),
                contentPadding = PaddingValues(0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = neon, contentColor = night)
            ) {
                Text(
                    if (state.isPlaying) "❚❚" else "▶",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Black
                )
            }
            Spacer(Modifier.width(14.dp))
            IconButton(
                onClick = onNext,
                modifier = Modifier.size(60.dp)
            ) { Text("››", color = ice, style = MaterialTheme.typography.titleLarge) }
        }
    }
}

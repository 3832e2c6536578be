/*
 * Draws a list item card for app volume: an icon and a title sit beside a percentage readout, with
 * a 0–1 slider below.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import su.tordatix.sanchosmusic.player.PlayerUiState
import su.tordatix.sanchosmusic.ui.components.GlassCard
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.neon

@Composable
internal fun LazyItemScope.VolumeItem(playerState: PlayerUiState, onVolume: (Float) -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative because the title next to it names the control.
            Icon(Icons.Rounded.VolumeUp, contentDescription = null, tint = neon)
            Spacer(Modifier.width(10.dp))
            // Weight 1f lets the text column take whatever row width the icon and spacer leave.
            Column(Modifier.weight(1f)) {
                Text("Громкость приложения", color = ice, fontWeight = FontWeight.Bold)
                // toInt truncates, so 0.456 becomes 45.6, shown as 45%.
                Text("${(playerState.volume * 100).toInt()}%", color = ice.copy(alpha = 0.58f), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The slider holds no state of its own, so it moves only when the caller feeds the new
        // volume back through playerState.
        Slider(value = playerState.volume, onValueChange = onVolume, valueRange = 0f..1f)
    }
}

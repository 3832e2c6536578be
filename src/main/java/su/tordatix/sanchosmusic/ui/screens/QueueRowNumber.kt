/*
 * Draws the leading cell of a queue row, a play marker for the current entry or otherwise its
 * position, in a fixed 34dp centred column.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.neon

@Composable
internal fun QueueRowNumber(isCurrent: Boolean, index: Int) {
    // index is zero-based, so index 0 shows as 1 and index 4 as 5; non-current numbers use ice at
    // 55% opacity.
    Text(text = if (isCurrent) "▶" else "${index + 1}", color = if (isCurrent) neon else ice.copy(alpha = 0.55f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.width(34.dp).padding(vertical = 7.dp))
}

/*
 * Draws a full-screen music player sheet that slides up from the bottom while it is requested and
 * a current track exists. All playback data arrives in one PlayerUiState, and every user action
 * leaves through the callback parameters, so the sheet never changes the queue or playback itself.
 * Only two kinds of state are held locally: a tab string that switches between the cover view and
 * the queue list, and a measured height for each queue row. The queue drag handle turns a vertical
 * drag into a target index before it calls moveQueueItem. progressOf and formatTime turn
 * millisecond values into the seek slider fraction and the time labels.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.VolumeDown
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.player.PlayerUiState
import su.tordatix.sanchosmusic.ui.components.CoverImage
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.neon
import su.tordatix.sanchosmusic.ui.theme.night
import su.tordatix.sanchosmusic.ui.theme.violet

/**
 * Renders the sheet; the Track/Queue tab decides whether the middle area shows the cover or the
 * queue, and whether the title block appears above the controls that are always present.
 */
@Composable
fun PlayerSheet(
    visible: Boolean,
    playerState: PlayerUiState,
    baseUrl: String,
    onDismiss: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSeek: (Float) -> Unit,
    onVolume: (Float) -> Unit,
    playQueueIndex: (Int) -> Unit,
    moveQueueItem: (Int, Int) -> Unit,
    removeQueueItem: (Int) -> Unit
) {
    // Read once per composition, so the visibility check and the content both see the same track.
    val track = playerState.currentTrack
    // Both transitions use the full sheet height as the offset, so the sheet starts and ends
    // completely off-screen; entering uses a bouncy low-stiffness spring, while leaving uses a
    // non-bouncy, stiffer one.
    AnimatedVisibility(
        visible = visible && track != null,
        enter = slideInVertically(
            initialOffsetY = { fullHeight -> fullHeight },
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)
        ) + fadeIn(),
        exit = slideOutVertically(
            targetOffsetY = { fullHeight -> fullHeight },
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
        ) + fadeOut()
    ) {
        // Inside the content lambda this lets track be used as non-null; if the track turns null
        // while the exit animation is still running, the sheet just draws nothing.
        if (track != null) {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
                color = night
            ) {
                // Only "player" and "queue" are ever assigned; because this lives inside the
                // animated content, it falls back to "player" once the sheet fully leaves
                // composition.
                var mode by remember { mutableStateOf("player") }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(22.dp),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    // Header row: the collapse button sits on the left, and the weighted spacer
                    // pushes the tab switch to the right edge.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Rounded.KeyboardArrowDown, "Свернуть", tint = ice, modifier = Modifier.size(34.dp))
                        }
                        Spacer(Modifier.weight(1f))
                        Row(
                            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(ice.copy(alpha = 0.06f)).padding(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The selected tab is shown in neon; the other tab is dimmed.
                            TextButton(onClick = { mode = "player" }) {
                                Text("Трек", color = if (mode == "player") neon else ice.copy(alpha = 0.66f), fontWeight = FontWeight.Black)
                            }
                            TextButton(onClick = { mode = "queue" }) {
                                // The label also shows the queue length, for example "Очередь 7"
                                // for seven tracks.
                                Text("Очередь ${playerState.queue.size}", color = if (mode == "queue") neon else ice.copy(alpha = 0.66f), fontWeight = FontWeight.Black)
                            }
                        }
                    }
                    // fill = false lets this middle block shrink to its content rather than
                    // forcing it to take all the space left over.
                    Column(modifier = Modifier.fillMaxWidth().weight(1f, fill = false), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (mode == "player") {
                            BoxWithConstraints(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f, fill = false),
                                contentAlignment = Alignment.Center
                            ) {
                                // Sizes the square cover from the smaller side of the free space,
                                // minus 48 with a cap of 360. For example, 400×600 gives 352.dp,
                                // 300×700 gives 252.dp, 500×900 is capped at 360.dp, and anything
                                // under 48 gives 0.
                                val shortSide = min(maxWidth.value, maxHeight.value)
                                val cardSize = min(360f, max(0f, shortSide - 48f)).dp
                                Card(
                                    shape = RoundedCornerShape(8.dp),
                                    elevation = CardDefaults.cardElevation(defaultElevation = 28.dp),
                                    modifier = Modifier.size(cardSize)
                                ) {
                                    // A missing cover URL is passed on as an empty string together
                                    // with the base URL.
                                    CoverImage(track.coverUrl ?: "", baseUrl, Modifier.fillMaxSize())
                                }
                            }
                        } else {
                            // The queue takes all the remaining middle height and scrolls by
                            // itself.
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Items are not given keys, so the remembered row height belongs
                                // to a position in the list, not to a particular track.
                                itemsIndexed(playerState.queue) { index, queueTrack ->
                                    var rowHeight by remember { mutableIntStateOf(0) }
                                    // The measured height in pixels is stored in rowHeight; it
                                    // stays 0 until the first layout.
                                    QueueRow(
                                        modifier = Modifier.onSizeChanged { rowHeight = it.height },
                                        index = index,
                                        track = queueTrack,
                                        isCurrent = queueTrack == track,
                                        baseUrl = baseUrl,
                                        onPlay = { playQueueIndex(index) },
                                        onRemove = { removeQueueItem(index) },
                                        // Dragging the handle moves the row by as many positions as rows were passed
                                        dragHandleModifier = Modifier.pointerInput(index, rowHeight, playerState.queue.size) {
                                            // Total vertical drag in pixels for the gesture in
                                            // progress; it is reset at the start of each drag.
                                            var offset = 0f
                                            detectVerticalDragGestures(
                                                onDragStart = { offset = 0f },
                                                onDragEnd = {
                                                    if (rowHeight > 0) {
                                                        // Rounds the drag distance to a whole number of rows
                                                        // and clamps the result to the queue. For example,
                                                        // with index 2 and rowHeight 100, an offset of -160
                                                        // gives -2 and target 0, while +540 gives 7, which
                                                        // is clamped to lastIndex.
                                                        val target = (index + (offset / rowHeight).roundToInt())
                                                            .coerceIn(0, playerState.queue.lastIndex)
                                                        // A drag shorter than half a row ends where it began
                                                        // and sends no move.
                                                        if (target != index) moveQueueItem(index, target)
                                                    }
                                                },
                                                onVerticalDrag = { change, dragAmount ->
                                                    change.consume()
                                                    offset += dragAmount
                                                }
                                            )
                                        }
                                    )
                                }
                            }
                        }
                    }
                    // Bottom block: navigation bar padding keeps the controls above the system
                    // bar.
                    Column(verticalArrangement = Arrangement.spacedBy(18.dp), modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
                        // The title and artist appear only on the cover tab; the seek, transport
                        // and volume controls are shown on both tabs.
                        if (mode == "player") {
                            Column {
                                Text(track.title ?: "", color = ice, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black, maxLines = 2)
                                // A null or blank artist falls back to the "unknown artist" text.
                                Text((track.artist ?: "").ifBlank { "Неизвестный артист" }, color = ice.copy(alpha = 0.68f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        Column {
                            CompositionLocalProvider(LocalContentColor provides neon) {
                                // Slider keeps its default 0..1 range, so onSeek receives a
                                // fraction of the track, not milliseconds.
                                Slider(
                                    value = progressOf(playerState),
                                    onValueChange = onSeek,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // Elapsed time on the left and total length on the right, both in
                                // m:ss.
                                Text(formatTime(playerState.positionMs), color = ice.copy(alpha = 0.55f))
                                Text(formatTime(playerState.durationMs), color = ice.copy(alpha = 0.55f))
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                            IconButton(onClick = onPrevious) { Icon(Icons.Rounded.SkipPrevious, "Назад", modifier = Modifier.size(38.dp)) }
                            Spacer(Modifier.width(16.dp))
                            FilledIconButton(
                                onClick = onToggle,
                                modifier = Modifier.size(76.dp),
                                colors = IconButtonDefaults.filledIconButtonColors(containerColor = neon)
                            ) {
                                // The centre button always shows the action a tap would take:
                                // Pause while playing, PlayArrow otherwise.
                                Icon(if (playerState.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "Пауза/плей", modifier = Modifier.size(38.dp))
                            }
                            Spacer(Modifier.width(16.dp))
                            IconButton(onClick = onNext) { Icon(Icons.Rounded.SkipNext, "Вперёд", modifier = Modifier.size(38.dp)) }
                        }
                        Column {
                            // Volume is also used in the 0..1 range and is reported through
                            // onVolume while the slider is dragged.
                            Slider(
                                value = playerState.volume,
                                onValueChange = onVolume,
                                modifier = Modifier.fillMaxWidth(),
                                colors = SliderDefaults.colors(
                                    thumbColor = ice,
                                    activeTrackColor = violet,
                                    inactiveTrackColor = ice.copy(alpha = 0.14f)
                                )
                            )
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Rounded.VolumeDown, "Тихо", tint = ice.copy(alpha = 0.58f), modifier = Modifier.size(18.dp))
                                // Shown as a whole percent; for example, 0.374 becomes 37.4 and
                                // then 37%.
                                Text("${(playerState.volume * 100).roundToInt()}%", color = ice.copy(alpha = 0.42f))
                                Icon(Icons.Rounded.VolumeUp, "Громко", tint = ice.copy(alpha = 0.58f), modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one queue entry: a numbered badge, the cover, the title, the artist and a "now playing"
 * label, with remove and drag controls on the right.
 */
@Composable
private fun QueueRow(
    modifier: Modifier = Modifier,
    index: Int,
    track: TrackDto,
    isCurrent: Boolean,
    baseUrl: String,
    onPlay: () -> Unit,
    onRemove: () -> Unit,
    dragHandleModifier: Modifier = Modifier
) {
    // A click anywhere on the row plays that position; the remove button inside it handles its own
    // clicks.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onPlay),
        color = if (isCurrent) violet.copy(alpha = 0.24f) else Color.Transparent
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Circular position badge that counts from 1, so index 0 shows "1".
            Surface(
                shape = CircleShape,
                color = (if (isCurrent) neon else ice).copy(alpha = if (isCurrent) 0.22f else 0.06f)
            ) {
                Text(
                    "${index + 1}",
                    modifier = Modifier.padding(8.dp),
                    color = if (isCurrent) neon else ice,
                    fontWeight = FontWeight.Black
                )
            }
            Spacer(Modifier.width(10.dp))
            CoverImage(track.coverUrl ?: "", baseUrl, Modifier.size(46.dp))
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(track.title ?: "", color = ice, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text((track.artist ?: "").ifBlank { "Неизвестный артист" }, color = ice.copy(alpha = 0.58f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The "now playing" label is added only on the row marked as current, which makes
                // that row taller.
                if (isCurrent) {
                    Text(
                        "играет сейчас",
                        color = neon.copy(alpha = 0.86f),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onRemove, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Rounded.Close, "Убрать", tint = ice.copy(alpha = 0.58f), modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(4.dp))
                // The gesture modifier from the caller is applied before the size, so only the
                // 24.dp handle icon reacts to drags.
                Icon(
                    Icons.Rounded.DragHandle,
                    "Перетащить",
                    modifier = dragHandleModifier.size(24.dp),
                    tint = ice.copy(alpha = 0.45f)
                )
            }
        }
    }
}

/**
 * Returns playback progress as a 0..1 fraction. For example, 90000 of 180000 ms gives 0.5, and a
 * position past the end is clamped to 1.
 */
internal fun progressOf(playerState: PlayerUiState): Float =
    if (playerState.durationMs > 0L) {
        (playerState.positionMs.toFloat() / playerState.durationMs).coerceIn(0f, 1f)
    } else {
        // A zero or negative duration, such as an unknown length, shows an empty bar and avoids
        // dividing by zero.
        0f
    }

/**
 * Formats milliseconds as minutes:seconds with two-digit seconds.
 */
internal fun formatTime(ms: Long): String {
    // Whole seconds, rounded down; negative input is clamped to 0, so it shows 0:00.
    val total = (ms / 1000).coerceAtLeast(0L)
    // Minutes never roll over into hours; for example, 3725000 ms gives 62:05, and 125500 ms gives
    // 2:05.
    val minutes = total / 60
    val seconds = total % 60
    return String.format("%d:%02d", minutes, seconds)
}

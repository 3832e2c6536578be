/*
 * Draws cover art for tracks and playlists with Coil's AsyncImage, and shows a Material icon when
 * there is no image path to load. Both composables pass raw server paths through
 * rememberResolvedUrl. It turns relative paths into absolute URLs on baseUrl and keeps the result
 * across recompositions, keyed on the path and base pair. PlaylistCover picks one of four layouts
 * in priority order: the playlist's own cover, a 2x2 mosaic of track covers, a single track cover,
 * or a placeholder icon.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import su.tordatix.sanchosmusic.data.PlaylistDto
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.violet

/**
 * Shows a single image clipped to 4dp corners over a translucent violet backdrop, which stays
 * visible while the image loads.
 */
@Composable
fun CoverImage(
    model: String,
    baseUrl: String,
    modifier: Modifier = Modifier,
) {
    val resolvedUrl = rememberResolvedUrl(model, baseUrl)

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(violet.copy(alpha = 0.22f)),
        contentAlignment = Alignment.Center,
    ) {
        // The check runs on the resolved value, and rememberResolvedUrl maps any blank model to
        // "", so a whitespace-only path also falls back to the note icon.
        if (resolvedUrl.isBlank()) {
            Icon(
                imageVector = Icons.Rounded.MusicNote,
                contentDescription = null,
                tint = ice.copy(alpha = 0.55f),
            )
        } else {
            // Crop fills the whole box and trims whatever part of the image does not match the
            // box's aspect ratio.
            AsyncImage(
                model = resolvedUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Picks one layout from the playlist's coverUrl and firstCovers on a dark rounded tile.
 */
@Composable
fun PlaylistCover(
    playlist: PlaylistDto,
    baseUrl: String,
    modifier: Modifier = Modifier,
) {
    val cover = playlist.coverUrl
    // A null list is treated as empty, so the size and emptiness checks below need no null
    // handling.
    val firstCovers = playlist.firstCovers.orEmpty()

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF242424)),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order decides the layout: a non-blank coverUrl wins even when four or more track
        // covers exist. With one to three covers, only the first is shown. Entries after the
        // fourth are never drawn.
        when {
            !cover.isNullOrBlank() -> {
                val resolved = rememberResolvedUrl(cover, baseUrl)
                AsyncImage(
                    model = resolved,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // For example, six covers fill the mosaic with indices 0 to 3 and ignore 4 and 5.
            firstCovers.size >= 4 -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each row takes half the column's height, and each image takes half its row's
                    // width. The result is four equal quarter tiles.
                    Row(modifier = Modifier.weight(1f)) {
                        val url0 = rememberResolvedUrl(firstCovers[0], baseUrl)
                        AsyncImage(
                            model = url0,
                            contentDescription = null,
                            modifier = Modifier.weight(1f).fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        val url1 = rememberResolvedUrl(firstCovers[1], baseUrl)
                        AsyncImage(
                            model = url1,
                            contentDescription = null,
                            modifier = Modifier.weight(1f).fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Row(modifier = Modifier.weight(1f)) {
                        val url2 = rememberResolvedUrl(firstCovers[2], baseUrl)
                        AsyncImage(
                            model = url2,
                            contentDescription = null,
                            modifier = Modifier.weight(1f).fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        val url3 = rememberResolvedUrl(firstCovers[3], baseUrl)
                        AsyncImage(
                            model = url3,
                            contentDescription = null,
                            modifier = Modifier.weight(1f).fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            firstCovers.isNotEmpty() -> {
                val resolved = rememberResolvedUrl(firstCovers[0], baseUrl)
                AsyncImage(
                    model = resolved,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            else -> {
                // Shown when coverUrl is null or blank and firstCovers is null or empty.
                Icon(
                    imageVector = Icons.Rounded.PlaylistPlay,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = ice.copy(alpha = 0.6f),
                )
            }
        }
    }
}

/** Turns a relative cover path into an absolute URL on [baseUrl]; absolute URLs pass through. */
@Composable
fun rememberResolvedUrl(model: String, baseUrl: String): String = remember(model, baseUrl) {
    when {
        model.isBlank() -> ""
        model.startsWith("http://") || model.startsWith("https://") -> model
        else -> {
            val cleanBase = baseUrl.removeSuffix("/")
            val cleanPath = if (model.startsWith("/")) model else "/$model"
            "$cleanBase$cleanPath"
        }
    }
}

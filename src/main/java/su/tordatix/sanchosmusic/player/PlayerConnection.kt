package su.tordatix.sanchosmusic.player

import android.net.Uri
import android.os.Bundle

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player

import su.tordatix.sanchosmusic.data.TrackDto

internal fun TrackDto.toMediaItem(uri: String): MediaItem {
    // Every nullable field is stored with a default, so reading back never sees a missing key for
    // tracks built here.
    val extras = Bundle().apply {
        putInt("track_id", id)
        putString("title", title ?: "")
        putString("artist", artist ?: "")
        putString("album", album ?: "")
        putString("filename", filename ?: "")
        putString("cover_url", coverUrl ?: "")
        putInt("duration", duration ?: 0)
        // A missing format defaults to mp3, matching the fallback in toTrackDto.
        putString("fmt", fmt ?: "mp3")
        putString("created_at", createdAt ?: "")
        putString("youtube_id", youtubeId ?: "")
        putLong("file_size", fileSize ?: 0L)
        putBoolean("liked", liked ?: false)
    }
    val metadata = MediaMetadata.Builder()
        .setTitle(title ?: "")
        .setArtist(artist ?: "")
        .setAlbumTitle(album ?: "")
        .setArtworkUri(coverUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse))
        .setExtras(extras)
        .build()

    return MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(uri)
        .setMediaMetadata(metadata)
        .build()
}

internal fun MediaItem.toTrackDto(player: Player?): TrackDto? {
    val metaExtras = mediaMetadata.extras
    // Returns null when neither extras nor a numeric media id yield an id.
    val trackId = metaExtras?.getInt("track_id") ?: mediaId.toIntOrNull() ?: return null
    return TrackDto(
        id = trackId,
        title = metaExtras?.getString("title") ?: mediaMetadata.title?.toString() ?: "",
        artist = metaExtras?.getString("artist") ?: mediaMetadata.artist?.toString() ?: "",
        album = metaExtras?.getString("album") ?: mediaMetadata.albumTitle?.toString() ?: "",
        filename = metaExtras?.getString("filename") ?: "",
        fmt = metaExtras?.getString("fmt") ?: "mp3",
        duration = metaExtras?.getInt("duration")
            ?: player?.duration?.takeIf { it > 0 }?.div(1000)?.toInt()
            ?: 0,
        coverUrl = metaExtras?.getString("cover_url") ?: "",
        youtubeId = metaExtras?.getString("youtube_id") ?: "",
        fileSize = metaExtras?.getLong("file_size") ?: 0L,
        liked = metaExtras?.getBoolean("liked") ?: false,
        createdAt = metaExtras?.getString("created_at") ?: "",
    )
}

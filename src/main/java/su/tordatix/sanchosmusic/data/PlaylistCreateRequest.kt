package su.tordatix.sanchosmusic.data

/**
 * Body of both creating and renaming a playlist.
 */
data class PlaylistCreateRequest(
    val name: String,
)

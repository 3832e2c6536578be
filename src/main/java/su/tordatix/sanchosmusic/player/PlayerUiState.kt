package su.tordatix.sanchosmusic.player

import su.tordatix.sanchosmusic.data.SessionStore
import su.tordatix.sanchosmusic.data.TrackDto

/**
 * What the player shows, as PlayerConnection last read it from the controller.
 */
data class PlayerUiState(
    val queue: List<TrackDto> = emptyList(),
    val current: TrackDto? = null,
    val currentIndex: Int = 0,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedMs: Long = 0L,
    val volume: Float = SessionStore.DEFAULT_VOLUME,
    val error: String? = null,
) {
    val currentTrack: TrackDto? get() = current
}

package su.tordatix.sanchosmusic.data

/**
 * Counts are nullable, so an absent count is not the same as zero.
 */
data class StatsDto(
  val tracks: Int?,
  val liked: Int?,
  val playlists: Int?,
)

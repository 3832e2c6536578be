/*
 * Gson model of library counts; tracksDuration is read from the tracks_duration key.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class StatsDto(
  val tracks: Int?,
  val liked: Int?,
  val playlists: Int?,
  val albums: Int? = null,
  @SerializedName("tracks_duration") val tracksDuration: Int? = null,
)

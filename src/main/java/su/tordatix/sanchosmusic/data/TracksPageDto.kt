/*
 * Gson model of a page of tracks plus paging counts and any YouTube results.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class TracksPageDto(
  @SerializedName(value = "items", alternate = ["tracks"]) val items: List<TrackDto>?,
  val skip: Int?,
  val limit: Int?,
  val total: Int?,
  @SerializedName("has_more") val hasMore: Boolean?,
  @SerializedName("youtube_results") val youtubeResults: List<YouTubeTrackDto>?,
)

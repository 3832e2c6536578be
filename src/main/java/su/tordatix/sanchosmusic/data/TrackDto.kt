/*
 * Gson model of one track; snake_case keys map to camelCase properties and every field except id
 * is nullable.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class TrackDto(
  val id: Int,
  val title: String?,
  val artist: String?,
  val album: String?,
  val filename: String?,
  val fmt: String?,
  val duration: Int?,
  @SerializedName("cover_url") val coverUrl: String?,
  @SerializedName("youtube_id") val youtubeId: String?,
  @SerializedName("file_size") val fileSize: Long?,
  val liked: Boolean?,
  @SerializedName("created_at") val createdAt: String?,
)

/*
 * Gson model of a playlist with JSON snake_case keys mapped to camelCase; every field except id is
 * nullable.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class PlaylistDto(
  val id: Int,
  val name: String?,
  @SerializedName("track_count") val trackCount: Int?,
  @SerializedName("created_at") val createdAt: String?,
  @SerializedName("cover_url") val coverUrl: String? = null,
  @SerializedName("first_covers") val firstCovers: List<String>? = null,
)

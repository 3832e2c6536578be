/*
 * Gson request body sending a single track id as track_id.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class PlaylistAddTrackRequest(
  @SerializedName("track_id") val trackId: Int,
)

/*
 * Maps one YouTube track from JSON, taking id from youtube_id; every other field may be null.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class YouTubeTrackDto(
    @SerializedName("youtube_id") val id: String,
    val title: String?,
    val artist: String?,
    val duration: Int?,
    val thumbnail: String?,
    val url: String?,
)

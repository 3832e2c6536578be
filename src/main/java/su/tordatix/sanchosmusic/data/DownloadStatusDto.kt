/*
 * Progress report for one download task; phase, trackId, title and error may be null.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class DownloadStatusDto(
    val status: String,
    val phase: String?,
    val progress: Float,
    @SerializedName("track_id") val trackId: Int?,
    val title: String?,
    val error: String?,
)

/*
 * Reply to starting a download; taskId is the value downloadStatus takes.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class DownloadStartResponse(
    val status: String?,
    @SerializedName("task_id") val taskId: String?,
    @SerializedName("track_id") val trackId: Int?,
)

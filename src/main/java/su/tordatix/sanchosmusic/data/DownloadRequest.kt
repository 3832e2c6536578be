/*
 * Body for starting a download; the format defaults to mp3 and the title to empty.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class DownloadRequest(
    @SerializedName("youtube_id") val youtubeId: String,
    val fmt: String = "mp3",
    val title: String = "",
)

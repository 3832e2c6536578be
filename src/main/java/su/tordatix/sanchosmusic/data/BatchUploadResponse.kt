/*
 * Batch upload result: stored tracks, per-file failures and a count.
 */
package su.tordatix.sanchosmusic.data

data class BatchUploadResponse(
    val uploaded: List<TrackDto>?,
    val failed: List<UploadFailure>?,
    val count: Int?,
)

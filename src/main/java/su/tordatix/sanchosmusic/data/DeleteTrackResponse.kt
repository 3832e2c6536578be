/*
 * Reply to deleting a track: a status string and the id.
 */
package su.tordatix.sanchosmusic.data

data class DeleteTrackResponse(
    val status: String?,
    val id: Int?,
)

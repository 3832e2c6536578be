/*
 * Holds one failed upload's filename and error message; either may be null.
 */
package su.tordatix.sanchosmusic.data

data class UploadFailure(
    val filename: String?,
    val error: String?,
)

/*
 * Reply to toggleLike; liked is null when the field is missing.
 */
package su.tordatix.sanchosmusic.data

data class LikeResponse(
    val liked: Boolean?,
)

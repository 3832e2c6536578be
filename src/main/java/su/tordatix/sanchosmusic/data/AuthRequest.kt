package su.tordatix.sanchosmusic.data

/**
 * Body of both the register and the token call.
 */
data class AuthRequest(
    val username: String,
    val password: String,
)

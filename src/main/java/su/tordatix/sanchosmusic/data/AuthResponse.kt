/*
 * Token returned by register and login; Gson leaves absent fields null.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("token_type") val tokenType: String?,
)

/*
 * Gson model of Tordatix identity link status; linked_at maps to linkedAt.
 */
package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class TordatixIdentityDto(
  val linked: Boolean? = false,
  val username: String? = "",
  val email: String? = "",
  @SerializedName("linked_at") val linkedAt: String? = "",
)

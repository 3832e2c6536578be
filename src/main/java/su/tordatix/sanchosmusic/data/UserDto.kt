package su.tordatix.sanchosmusic.data

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: Int,
    val username: String?,
    val email: String? = "",
    @SerializedName("tordatix_id") val tordatixId: String? = null,
    @SerializedName("tordatix_linked_at") val tordatixLinkedAt: String? = null,
    val tordatix: TordatixIdentityDto? = null,
) {
    /**
     * Linked if the nested identity says so or a non-blank tordatix_id is present.
     */
    val isTordatixLinked: Boolean get() = tordatix?.linked == true || !tordatixId.isNullOrBlank()
    /**
     * Falls back to the plain username, then to an empty string.
     */
    val tordatixUsername: String get() = tordatix?.username?.takeIf { it.isNotBlank() } ?: username ?: ""
}

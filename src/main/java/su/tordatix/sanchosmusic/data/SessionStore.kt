package su.tordatix.sanchosmusic.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The session kept on the device (token, user name, server address, volume), so it survives a
 * restart; each value is also offered as a flow that follows every change.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private val tokenState = MutableStateFlow(prefs.getString(KEY_TOKEN, null))
    private val baseUrlState = MutableStateFlow(prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL)
    private val volumeState = MutableStateFlow(prefs.getFloat(KEY_VOLUME, DEFAULT_VOLUME))

    val token: Flow<String?> = tokenState
    val baseUrl: Flow<String> = baseUrlState
    val volume: Flow<Float> = volumeState

    suspend fun saveAuth(token: String, username: String) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USERNAME, username).apply()
        tokenState.value = token
    }

    suspend fun setBaseUrl(url: String) {
        val value = url.trim()
        prefs.edit().putString(KEY_BASE_URL, value).apply()
        baseUrlState.value = value
    }

    suspend fun setVolume(v: Float) {
        prefs.edit().putFloat(KEY_VOLUME, v).apply()
        volumeState.value = v
    }

    /**
     * Signs out: the token and user name go, the server address and volume stay.
     */
    suspend fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USERNAME).apply()
        tokenState.value = null
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://music.cloud.example"
        const val DEFAULT_VOLUME = 0.68f
        private const val KEY_TOKEN = "token"
        private const val KEY_USERNAME = "username"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_VOLUME = "volume"

        /** A blank address falls back to the default; the result always ends in "/". */
        fun normalizeBaseUrl(url: String): String {
            val value = url.trim().ifBlank { DEFAULT_BASE_URL }
            return if (value.endsWith("/")) value else "$value/"
        }
    }
}

/*
 * MusicRepository sits between the app's screens and the music server: each call reads the current
 * token and base URL from SessionStore, builds an API client through NetworkModule, and forwards
 * the request. The auth methods save the new token with saveAuth before calling me(), so the
 * client built for that call is created after the store holds it. Uploads stream picked files
 * through the ContentResolver as multipart parts. Track downloads go to the system DownloadManager
 * with a bearer header. The URL helpers build auth, account and stream links from the normalized
 * base URL.
 */
package su.tordatix.sanchosmusic.data

import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class MusicRepository(
    private val context: Context,
    private val sessionStore: SessionStore,
    private val networkModule: NetworkModule,
) {
    /**
     * first() takes only the value current at call time, and a missing token becomes an empty
     * string rather than null.
     */
    private suspend fun token() = sessionStore.token.first().orEmpty()
    private suspend fun baseUrl() = sessionStore.baseUrl.first()
    /**
     * A client is built on every call from the stored base URL, so a URL saved with saveBaseUrl
     * takes effect on the next request.
     */
    private suspend fun api() = networkModule.api(baseUrl(), sessionStore)

    val tokenFlow: Flow<String?> = sessionStore.token

    suspend fun login(username: String, password: String): UserDto {
        val auth = api().login(AuthRequest(username, password))
        sessionStore.saveAuth(auth.accessToken.orEmpty(), username)
        return api().me()
    }

    /**
     * The token is saved with an empty username so that me() can run with it. It is then saved a
     * second time with the username the server returns.
     */
    suspend fun loginWithTordatixCookieToken(token: String): UserDto {
        sessionStore.saveAuth(token, "")
        val user = api().me()
        sessionStore.saveAuth(token, user.username.orEmpty())
        return user
    }

    suspend fun register(username: String, password: String): UserDto {
        val auth = api().register(AuthRequest(username, password))
        sessionStore.saveAuth(auth.accessToken.orEmpty(), username)
        return api().me()
    }

    suspend fun me(): UserDto = api().me()

    suspend fun stats(): StatsDto = api().stats()

    suspend fun library(skip: Int, limit: Int): TracksPageDto = api().tracks(skip = skip, limit = limit)

    suspend fun search(query: String, skip: Int = 0, limit: Int = 30): TracksPageDto =
        api().tracks(query = query, skip = skip, limit = limit)

    suspend fun explicitYoutubeSearch(query: String): List<YouTubeTrackDto> = api().youtubeSearch(query)

    suspend fun likedTracks(): List<TrackDto> = api().likedTracks()

    /**
     * A response with no liked value counts as not liked.
     */
    suspend fun toggleLike(trackId: Int): Boolean = api().toggleLike(trackId).liked ?: false

    suspend fun deleteTrack(trackId: Int) {
        api().deleteTrack(trackId)
    }

    suspend fun playlists(): List<PlaylistDto> = api().playlists()

    suspend fun playlistTracks(playlistId: Int): List<TrackDto> = api().playlistTracks(playlistId)

    suspend fun createPlaylist(name: String): PlaylistDto = api().createPlaylist(PlaylistCreateRequest(name))

    suspend fun renamePlaylist(playlistId: Int, name: String): PlaylistDto =
        api().renamePlaylist(playlistId, PlaylistCreateRequest(name))

    suspend fun deletePlaylist(playlistId: Int) {
        api().deletePlaylist(playlistId)
    }

    suspend fun addTrackToPlaylist(playlistId: Int, trackId: Int) {
        api().addTrackToPlaylist(playlistId, PlaylistAddTrackRequest(trackId))
    }

    suspend fun removeTrackFromPlaylist(playlistId: Int, trackId: Int) {
        api().removeTrackFromPlaylist(playlistId, trackId)
    }

    suspend fun startYoutubeDownload(youtubeId: String, title: String): DownloadStartResponse =
        api().startDownload(DownloadRequest(youtubeId = youtubeId, title = title))

    // Polls the task status until it reaches "done" or "error", reporting every update.
    suspend fun pollDownload(taskId: String, onUpdate: suspend (DownloadStatusDto) -> Unit): DownloadStatusDto {
        var status = api().downloadStatus(taskId)
        onUpdate(status)
        while (status.status != "done" && status.status != "error") {
            // The first status is fetched and reported with no wait, and each later request comes
            // 1.2 s after the previous one. There is no attempt limit, so the loop runs until the
            // server reports "done" or "error".
            delay(1200)
            status = api().downloadStatus(taskId)
            onUpdate(status)
        }
        return status
    }

    suspend fun uploadUris(uris: List<Uri>): BatchUploadResponse {
        val resolver = context.contentResolver
        // Every file becomes a part under the same field name "files". A URI with no display name
        // is sent as "track". Bodies are read only when OkHttp writes the request.
        val parts = uris.map { uri ->
            val filename = resolver.fileName(uri) ?: "track"
            val body = resolver.asRequestBody(uri)
            MultipartBody.Part.createFormData("files", filename, body)
        }
        return api().uploadBatch(parts)
    }

    suspend fun enqueueTrackDownload(track: TrackDto): Long {
        // The system downloader sends its own HTTP request, so the token is attached as an
        // Authorization header. A fmt of "flac" maps to audio/flac, and any other value, null
        // included, maps to audio/mpeg.
        val request = DownloadManager.Request(Uri.parse(downloadUrl(track.id)))
            .setTitle(track.title.orEmpty())
            .setDescription(track.artist.orEmpty().ifBlank { "TordatixMusic" })
            .setMimeType(if (track.fmt == "flac") "audio/flac" else "audio/mpeg")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, buildDownloadFileName(track))
            .addRequestHeader("Authorization", "Bearer ${token()}")
        // The returned id identifies this download in DownloadManager.
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return manager.enqueue(request)
    }

    suspend fun currentBaseUrl(): String = baseUrl()

    suspend fun saveBaseUrl(url: String) {
        sessionStore.setBaseUrl(url)
    }

    suspend fun logout() {
        sessionStore.clear()
    }

    suspend fun currentToken(): String = token()

    suspend fun currentVolume(): Float = sessionStore.volume.first()

    suspend fun saveVolume(value: Float) {
        sessionStore.setVolume(value)
    }

    suspend fun tordatixAuthStartUrl(link: Boolean): String {
        val base = SessionStore.normalizeBaseUrl(baseUrl())
        // Uri.encode escapes ':' and '/', so the return URI travels as a single query value.
        val returnUri = Uri.encode("sanchosmusic://auth")
        val params = mutableListOf("mobile=1", "return_uri=$returnUri")
        if (link) {
            params += "link=1"
            // app_token is added only when link is requested and a non-blank token is stored.
            token().takeIf { it.isNotBlank() }?.let { params += "app_token=${Uri.encode(it)}" }
        }
        // With link=false the result is the normalized base followed by
        // auth/tordatix/start?mobile=1&return_uri=sanchosmusic%3A%2F%2Fauth.
        return "${base}auth/tordatix/start?${params.joinToString("&")}"
    }

    suspend fun tordatixAccountUrl(user: UserDto): String {
        // The linked Tordatix username is used when it is present and not blank. Otherwise the app
        // username is used, which may be empty.
        val username = user.tordatix?.username?.takeIf { it.isNotBlank() } ?: user.username.orEmpty()
        return "https://accounts.musicsite.example/u/${Uri.encode(username)}/"
    }

    /**
     * Unlike the other helpers, this one reads nothing from the store, so callers must pass the
     * base URL and token. The token ends up in the query string.
     */
    fun streamUrl(baseUrl: String, token: String, filename: String): String {
        val safeBase = SessionStore.normalizeBaseUrl(baseUrl)
        val safeFilename = Uri.encode(filename)
        val safeToken = Uri.encode(token)
        return "${safeBase}stream/$safeFilename?token=$safeToken"
    }

    private suspend fun downloadUrl(trackId: Int): String {
        val base = SessionStore.normalizeBaseUrl(baseUrl())
        return "${base}api/tracks/$trackId/download"
    }

    /**
     * For example, artist "A", title "B/C" and fmt null give "A - B_C.mp3". With a blank artist,
     * the name is just the title plus its extension.
     */
    private fun buildDownloadFileName(track: TrackDto): String {
        val artist = track.artist.orEmpty().takeIf { it.isNotBlank() }
        val title = track.title.orEmpty()
        val base = listOfNotNull(artist, title).joinToString(" - ")
        val ext = track.fmt ?: "mp3"
        // Each character matched by the class /, :, *, ?, ", <, > or | becomes an underscore.
        return "$base.$ext".replace(Regex("[/\\:*?\"<>|]"), "_")
    }
}

/**
 * Returns null when the query yields no cursor or no row. use closes the cursor in both cases.
 */
private fun ContentResolver.fileName(uri: Uri): String? {
  return query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
    if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
  }
}

private fun ContentResolver.asRequestBody(uri: Uri): RequestBody {
  val mime = getType(uri)?.toMediaTypeOrNull() ?: "audio/*".toMediaTypeOrNull()
  return object : RequestBody() {
    override fun contentType() = mime

    // The stream is opened fresh on each writeTo call. If the resolver cannot open it, the call
    // throws instead of sending an empty part.
    override fun writeTo(sink: BufferedSink) {
      openInputStream(uri)?.use { input ->
        sink.writeAll(input.source())
      } ?: throw IllegalStateException("Unable to open file: $uri")
    }
  }
}

/*
 * Declares the HTTP endpoints the app calls through Retrofit: auth, tracks and likes, uploads,
 * playlists, search and downloads, and stats. Every method is a suspend function, so it must be
 * called from a coroutine. Retrofit builds each request from the path, query, body and part
 * annotations, and deserialises the reply into the matching DTO.
 */
package su.tordatix.sanchosmusic.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("api/auth/register")
    suspend fun register(@Body body: AuthRequest): AuthResponse

    @POST("api/auth/token")
    suspend fun login(@Body body: AuthRequest): AuthResponse

    @GET("api/auth/me")
    suspend fun me(): UserDto

    @GET("api/tracks")
    suspend fun tracks(
        @Query("q") query: String? = null,
        @Query("skip") skip: Int = 0,
        @Query("limit") limit: Int = 30,
    ): TracksPageDto

    @GET("api/tracks/liked")
    suspend fun likedTracks(): List<TrackDto>

    @POST("api/tracks/{trackId}/like")
    suspend fun toggleLike(@Path("trackId") trackId: Int): LikeResponse

    @DELETE("api/tracks/{trackId}")
    suspend fun deleteTrack(@Path("trackId") trackId: Int): DeleteTrackResponse

    @Multipart
    @POST("api/upload/batch")
    suspend fun uploadBatch(@Part files: List<MultipartBody.Part>): BatchUploadResponse

    @GET("api/playlists")
    suspend fun playlists(): List<PlaylistDto>

    @POST("api/playlists")
    suspend fun createPlaylist(@Body body: PlaylistCreateRequest): PlaylistDto

    @PUT("api/playlists/{playlistId}")
    suspend fun renamePlaylist(
        @Path("playlistId") playlistId: Int,
        @Body body: PlaylistCreateRequest,
    ): PlaylistDto

    @DELETE("api/playlists/{playlistId}")
    suspend fun deletePlaylist(@Path("playlistId") playlistId: Int)

    @GET("api/playlists/{playlistId}/tracks")
    suspend fun playlistTracks(@Path("playlistId") playlistId: Int): List<TrackDto>

    @POST("api/playlists/{playlistId}/tracks")
    suspend fun addTrackToPlaylist(
        @Path("playlistId") playlistId: Int,
        @Body body: PlaylistAddTrackRequest,
    )

    @DELETE("api/playlists/{playlistId}/tracks/{trackId}")
    suspend fun removeTrackFromPlaylist(
        @Path("playlistId") playlistId: Int,
        @Path("trackId") trackId: Int,
    )

    @GET("api/search")
    suspend fun youtubeSearch(@Query("q") query: String): List<YouTubeTrackDto>

    @POST("api/download")
    suspend fun startDownload(@Body body: DownloadRequest): DownloadStartResponse

    /**
     * taskId is the task_id string returned by startDownload.
     */
    @GET("api/download/status/{taskId}")
    suspend fun downloadStatus(@Path("taskId") taskId: String): DownloadStatusDto

    @GET("api/stats")
    suspend fun stats(): StatsDto
}

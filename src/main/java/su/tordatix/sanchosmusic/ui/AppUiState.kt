/*
 * Holds one immutable snapshot of the app's screen state, grouping authentication, server address,
 * stats, paged library, liked tracks, search results from the local library and YouTube,
 * playlists, an active download, upload status and a one-off message. As a Kotlin data class, it
 * is changed by building a new instance with copy().
 */
package su.tordatix.sanchosmusic.ui

import su.tordatix.sanchosmusic.data.PlaylistDto
import su.tordatix.sanchosmusic.data.StatsDto
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.data.UserDto
import su.tordatix.sanchosmusic.data.YouTubeTrackDto

/**
 * The default instance is the starting state: booting is true, there is no user, the token and
 * base URL are empty, libraryHasMore is true while libraryTotal is 0, and every loading flag is
 * false.
 */
data class AppUiState(
    val booting: Boolean = true,
    val user: UserDto? = null,
    val authToken: String = "",
    val authLoading: Boolean = false,
    val authError: String? = null,
    val tordatixAuthStartUrl: String? = null,
    val tordatixAuthLinkMode: Boolean = false,
    val tordatixAuthOpen: Boolean = false,
    val baseUrl: String = "",
    val stats: StatsDto? = null,
    val libraryItems: List<TrackDto> = emptyList(),
    val libraryTotal: Int = 0,
    val libraryHasMore: Boolean = true,
    val libraryLoading: Boolean = false,
    val libraryLoadingMore: Boolean = false,
    val libraryError: String? = null,
    val likedItems: List<TrackDto> = emptyList(),
    val searchQuery: String = "",
    val searchLoading: Boolean = false,
    val searchLocalResults: List<TrackDto> = emptyList(),
    val searchYoutubeResults: List<YouTubeTrackDto> = emptyList(),
    val searchError: String? = null,
    val playlists: List<PlaylistDto> = emptyList(),
    val selectedPlaylist: PlaylistDto? = null,
    val selectedPlaylistTracks: List<TrackDto> = emptyList(),
    val playlistLoading: Boolean = false,
    val playlistError: String? = null,
    val activeDownload: DownloadUiState? = null,
    val uploading: Boolean = false,
    val uploadResult: String? = null,
    val message: String? = null,
)

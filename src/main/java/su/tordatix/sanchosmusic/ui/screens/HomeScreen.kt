/*
 * Builds the signed-in screen around a Scaffold. App data comes in as the AppUiState argument,
 * while player state is collected on its own from viewModel.player.state, so playback updates do
 * not depend on the caller. The selected tab and the player sheet's visibility use
 * rememberSaveable and survive recreation; the track waiting for a playlist choice uses plain
 * remember and does not. Every tab's "add to playlist" only records the track; the PlaylistChooser
 * dialog then calls addTrackToPlaylist. PlayerSheet and the chooser are composed after the
 * Scaffold and are shown on top of it.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.player.PlayerUiState
import su.tordatix.sanchosmusic.ui.AppUiState
import su.tordatix.sanchosmusic.ui.DownloadUiState
import su.tordatix.sanchosmusic.ui.HomeTab
import su.tordatix.sanchosmusic.ui.MainViewModel
import su.tordatix.sanchosmusic.ui.components.CoverImage
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.neon
import su.tordatix.sanchosmusic.ui.theme.night

/**
 * The signed-in screen: a bar with the upload button and the running download, the four tabs,
 * and the navigation between them.
 */
@Composable
fun HomeScreen(state: AppUiState, viewModel: MainViewModel, openUrl: (String) -> Unit, snackbarHost: @Composable () -> Unit) {
    // HomeTab is an enum, so rememberSaveable can store it in the saved state; the default tab is
    // Library.
    var tab by rememberSaveable { mutableStateOf(HomeTab.Library) }
    val playerState by viewModel.player.state.collectAsStateWithLifecycle()
    // The callback gets the picked URIs, or an empty list on cancel, and passes them unchanged to
    // uploadUris.
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        viewModel.uploadUris(uris)
    }
    // Null while nothing is loaded in the player, so no row in any tab is highlighted.
    val currentTrackId = playerState.current?.id
    // The track whose "add to playlist" was tapped; while it is non-null, the chooser dialog at
    // the end is shown.
    var playlistChoice by remember { mutableStateOf<TrackDto?>(null) }
    // Decides whether PlayerSheet is visible; a tap on PlayerBar sets it and onDismiss clears it.
    var playerVisible by rememberSaveable { mutableStateOf(false) }
    // One lambda shared by all three track tabs, so every tab opens the same chooser.
    val onAddToPlaylist: (TrackDto) -> Unit = { playlistChoice = it }
    Scaffold(
        containerColor = night,
        snackbarHost = snackbarHost,
        topBar = {
            Column {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("TordatixMusic", color = ice, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    IconButton(onClick = { pickAudio.launch("audio/*") }, enabled = !state.uploading) {
                        Icon(Icons.Rounded.UploadFile, contentDescription = "Загрузить файлы", tint = neon)
                    }
                }
                // An indeterminate bar, because no upload progress value is kept in the state.
                if (state.uploading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = neon)
                // The row appears only while activeDownload is non-null.
                state.activeDownload?.let { DownloadRow(it) }
            }
        },
        bottomBar = {
            Column {
                // PlayerBar returns early when nothing is playing, so this area then holds at most
                // the player's error text.
                PlayerBar(playerState, state.baseUrl, onOpen = { playerVisible = true }, onToggle = viewModel.player::togglePlayPause)
                NavigationBar(containerColor = night) {
                    // The order of entries sets the order of the navigation items.
                    HomeTab.entries.forEach { item ->
                        NavigationBarItem(
                            selected = item == tab,
                            onClick = { tab = item },
                            icon = { Icon(tabIcon(item), contentDescription = null) },
                            label = { Text(item.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Only the selected tab is composed; switching tabs drops the others and the state
            // they remember.
            when (tab) {
                // Refresh reloads from the start with reset = true; loading is true for both the
                // first load and paging.
                HomeTab.Library -> LibraryTab(
                    tracks = state.libraryItems,
                    baseUrl = state.baseUrl,
                    currentTrackId = currentTrackId,
                    isPlaying = playerState.isPlaying,
                    loading = state.libraryLoading || state.libraryLoadingMore,
                    onRefresh = { viewModel.loadLibrary(reset = true) },
                    onLoadMore = viewModel::loadMoreLibraryIfNeeded,
                    onTrackClick = viewModel::playTracks,
                    onTrackLike = viewModel::toggleLike,
                    onTrackDownload = viewModel::downloadToDevice,
                    onAddToQueue = viewModel::addTrackToQueue,
                    onDeleteFromLibrary = viewModel::deleteTrackFromLibrary,
                    onAddToPlaylist = onAddToPlaylist,
                    libraryError = state.libraryError,
                )
                // The search tab gets local and YouTube results as separate lists, plus a separate
                // callback for an explicit YouTube search.
                HomeTab.Search -> SearchTab(
                    results = state.searchLocalResults,
                    youtubeResults = state.searchYoutubeResults,
                    baseUrl = state.baseUrl,
                    currentTrackId = currentTrackId,
                    isPlaying = playerState.isPlaying,
                    loading = state.searchLoading,
                    onSearch = viewModel::runSearch,
                    onExplicitYoutubeSearch = viewModel::explicitYoutubeSearch,
                    onTrackClick = viewModel::playTracks,
                    onTrackLike = viewModel::toggleLike,
                    onTrackDownload = viewModel::downloadToDevice,
                    onAddToQueue = viewModel::addTrackToQueue,
                    onDeleteFromLibrary = viewModel::deleteTrackFromLibrary,
                    onAddYoutubeToLibrary = viewModel::addYoutubeToLibrary,
                    onAddToPlaylist = onAddToPlaylist,
                )
                // The open playlist and its tracks live in AppUiState, so the selection outlasts a
                // switch to another tab.
                HomeTab.Playlists -> PlaylistsTab(
                    playlists = state.playlists,
                    likedTracks = state.likedItems,
                    selectedPlaylist = state.selectedPlaylist,
                    selectedTracks = state.selectedPlaylistTracks,
                    baseUrl = state.baseUrl,
                    currentTrackId = currentTrackId,
                    isPlaying = playerState.isPlaying,
                    onOpen = viewModel::openPlaylist,
                    onClose = viewModel::closePlaylist,
                    onCreate = viewModel::createPlaylist,
                    onRename = viewModel::renamePlaylist,
                    onDelete = viewModel::deletePlaylist,
                    onRemoveTrack = viewModel::removeTrackFromCurrentPlaylist,
                    onTrackClick = viewModel::playTracks,
                    onTrackLike = viewModel::toggleLike,
                    onTrackDownload = viewModel::downloadToDevice,
                    onAddToQueue = viewModel::addTrackToQueue,
                    onDeleteFromLibrary = viewModel::deleteTrackFromLibrary,
                    onAddToPlaylist = onAddToPlaylist,
                )
                // A null user renders nothing for this tab; AppScreen shows HomeScreen only when a
                // user is present.
                HomeTab.Profile -> ProfileTab(
                    user = state.user ?: return@Box,
                    stats = state.stats,
                    onLogout = viewModel::logout,
                    onConnectTordatix = { viewModel.startTordatixAuth(link = true, onReady = openUrl) },
                    onOpenTordatixAccount = { viewModel.openTordatixAccountUrl(openUrl) },
                )
            }
        }
    }
    // Always composed; the visible flag decides whether it shows. Queue callbacks take queue
    // indices, not list row indices.
    PlayerSheet(
        visible = playerVisible,
        playerState = playerState,
        baseUrl = state.baseUrl,
        onDismiss = { playerVisible = false },
        onToggle = viewModel.player::togglePlayPause,
        onNext = viewModel.player::skipNext,
        onPrevious = viewModel.player::skipPrevious,
        onSeek = viewModel.player::seekToPercent,
        onVolume = viewModel::setPlayerVolume,
        playQueueIndex = viewModel::playQueueIndex,
        moveQueueItem = viewModel::moveQueueItem,
        removeQueueItem = viewModel::removeQueueItem,
    )
    // Both paths clear playlistChoice; on choose it is cleared before addTrackToPlaylist runs, so
    // the dialog closes whatever the call does.
    playlistChoice?.let { track ->
        PlaylistChooser(
            playlists = state.playlists,
            onChoose = { playlist ->
                playlistChoice = null
                viewModel.addTrackToPlaylist(playlist, track)
            },
            onDismiss = { playlistChoice = null },
        )
    }
}

/** The current track with play/pause; a tap opens the player sheet. The player's error shows here. */
@Composable
private fun PlayerBar(playerState: PlayerUiState, baseUrl: String, onOpen: () -> Unit, onToggle: () -> Unit) {
    // The error text comes before the early return, so it shows even when there is no current
    // track.
    playerState.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
    // With no current track, the bar row is not drawn at all.
    val track = playerState.current ?: return
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverImage(track.coverUrl.orEmpty(), baseUrl, Modifier.size(40.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(track.title.orEmpty(), color = ice, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist.orEmpty(), color = ice.copy(alpha = .58f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Открыть плеер", tint = ice)
        // The icon follows isPlaying: Pause while playing, PlayArrow otherwise.
        IconButton(onClick = onToggle) {
            Icon(if (playerState.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, contentDescription = "Играть или пауза", tint = neon)
        }
    }
}

/** The YouTube track the server is downloading: its title, status and progress. */
@Composable
private fun DownloadRow(download: DownloadUiState) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        // progress is treated as a fraction from 0 to 1: 0.37 is shown as "37%".
        Text("${download.title}: ${download.status} ${(download.progress * 100).roundToInt()}%", color = ice, style = MaterialTheme.typography.bodySmall)
        // The lambda form reads progress when the bar is drawn.
        LinearProgressIndicator(progress = { download.progress }, modifier = Modifier.fillMaxWidth(), color = neon)
    }
}

/**
 * An exhaustive when used as an expression, so adding a HomeTab entry fails to compile until an
 * icon is given here.
 */
private fun tabIcon(tab: HomeTab) = when (tab) {
    HomeTab.Library -> Icons.Rounded.LibraryMusic
    HomeTab.Search -> Icons.Rounded.Search
    HomeTab.Playlists -> Icons.Rounded.QueueMusic
    HomeTab.Profile -> Icons.Rounded.AccountCircle
}

/*
 * Connects the app to MusicPlayerService through a MediaController and mirrors the player's queue,
 * current track, position and volume into a StateFlow of PlayerUiState. The connection starts
 * asynchronously in init, once the saved volume has been read. After that, a player listener and a
 * 750 ms ticker both call syncState to rebuild the state. Queue operations turn TrackDto items
 * into MediaItems, using stream URLs from MusicRepository, and change knownQueue index by index
 * alongside the player. The user's volume is kept in userVolume, applied to each new controller
 * and saved through SessionStore.
 */
package su.tordatix.sanchosmusic.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import su.tordatix.sanchosmusic.data.MusicRepository
import su.tordatix.sanchosmusic.data.SessionStore
import su.tordatix.sanchosmusic.data.TrackDto

class PlayerConnection(
    private val context: Context,
    private val sessionStore: SessionStore,
) {
    /**
     * Main.immediate keeps controller calls and state writes on the main thread, where the
     * controller was built, with no redispatch when already there. SupervisorJob stops one failed
     * launch from cancelling the ticker.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /**
     * controller stays null until the build future completes. controllerFuture is set by connect
     * and kept after it completes, so reconnectIfNeeded builds anew only when both are null.
     */
    private var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null

    /** Очередь треков, известная приложению (синхронизируется с плеером). */
    internal var knownQueue: List<TrackDto> = emptyList()
    /** Сохраняем громкость, которую выбрал пользователь (переживает пересоздание контроллера). */
    internal var userVolume: Float = SessionStore.DEFAULT_VOLUME

    /**
     * onEvents fires once per batch of player changes, so a single sync covers the whole batch.
     * onPlayerError sets only the error field.
     */
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            syncState(player)
        }

        override fun onPlayerError(error: PlaybackException) {
            _state.value = _state.value.copy(error = error.localizedMessage ?: "Playback failed")
        }
    }

    /**
     * The saved volume is read before connecting, so the first controller starts at that volume.
     * The ticker starts at once and idles while no controller exists.
     */
    init {
        scope.launch {
            userVolume = sessionStore.volume.first()
            connect()
        }
        startTicker()
    }

    /**
     * Does nothing while a connection is pending or already established.
     */
    fun reconnectIfNeeded() {
        if (controller == null && controllerFuture == null) connect()
    }

    /**
     * The completion listener runs on the main executor. It attaches the player listener, applies
     * userVolume and syncs once. A failed build is reported through the state's error field.
     */
    private fun connect() {
        val token = SessionToken(context, ComponentName(context, MusicPlayerService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            try {
                controller = future.get().apply {
                    addListener(listener)
                    volume = userVolume
                }
                syncState(controller)
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.localizedMessage ?: "Failed to connect to player")
            }
        }, ContextCompat.getMainExecutor(context))
        // Recording the future lets reconnectIfNeeded and awaitController see that a connection is
        // already pending.
        controllerFuture = future
    }

    /**
     * A position that advances during playback raises no player events, so polling keeps
     * positionMs and bufferedMs current.
     */
    private fun startTicker() {
        scope.launch {
            while (true) {
                val player = controller
                if (player != null) syncState(player)
                delay(750)
            }
        }
    }

    /**
     * Replaces the player's queue and starts at startIndex clamped into range, e.g. startIndex 7
     * with 3 tracks plays index 2. Returns without action when no controller can be obtained or
     * tracks is empty. Each stream URL is built from the stored base URL, the token (empty when
     * absent) and the filename.
     */
    suspend fun playQueue(repository: MusicRepository, tracks: List<TrackDto>, startIndex: Int) {
        val player = awaitController() ?: return
        if (tracks.isEmpty()) return
        val token = sessionStore.token.first().orEmpty()
        val baseUrl = sessionStore.baseUrl.first()
        val index = startIndex.coerceIn(0, tracks.lastIndex)

        // knownQueue is set first so that syncState's size check matches the new player queue.
        knownQueue = tracks
        val mediaItems = tracks.map { track ->
            val url = repository.streamUrl(baseUrl, token, track.filename.orEmpty())
            track.toMediaItem(url)
        }
        // Player calls run on the main thread, because the suspending caller may be on another
        // dispatcher.
        withContext(Dispatchers.Main) {
            player.setMediaItems(mediaItems, index, 0L)
            player.prepare()
            player.volume = userVolume
            player.playWhenReady = true
            player.play()
            syncState(player)
        }
    }

    /**
     * Uses the controller's current isPlaying to choose pause or play, then syncs so the state
     * reflects the change at once.
     */
    fun togglePlayPause() {
        val player = controller ?: return
        if (player.isPlaying) player.pause() else player.play()
        syncState(player)
    }

    fun seekTo(positionMs: Long) {
        val player = controller ?: return
        player.seekTo(positionMs.coerceAtLeast(0))
    }

    /**
     * Clamps percent to 0..1 and scales it by the duration, e.g. 0.25 of 200000 ms seeks to 50000
     * ms. When the duration is unknown (C.TIME_UNSET is negative) or zero, no seek happens.
     */
    fun seekToPercent(percent: Float) {
        val player = controller ?: return
        val duration = player.duration
        if (duration <= 0) return
        player.seekTo((duration * percent.coerceIn(0f, 1f)).toLong())
    }

    fun skipNext() {
        controller?.seekToNextMediaItem()
    }

    fun skipPrevious() {
        controller?.seekToPreviousMediaItem()
    }

    /** Добавить трек в очередь после текущего; при пустой очереди — начать воспроизведение. */
    suspend fun addTrackToQueue(repository: MusicRepository, track: TrackDto) {
        // Returns without action when no controller can be obtained. The URL is built the same way
        // as in playQueue.
        val player = awaitController() ?: return
        val token = sessionStore.token.first().orEmpty()
        val baseUrl = sessionStore.baseUrl.first()
        val url = repository.streamUrl(baseUrl, token, track.filename.orEmpty())
        val mediaItem = track.toMediaItem(url)

        withContext(Dispatchers.Main) {
            // An empty player takes this track as its whole queue and starts playing, and
            // knownQueue is reset to match.
            if (player.mediaItemCount == 0) {
                knownQueue = listOf(track)
                player.setMediaItem(mediaItem)
                player.prepare()
                player.volume = userVolume
                player.playWhenReady = true
                player.play()
            } else {
                // Inserts right after the current item, e.g. with current index 2 the track goes
                // to 3, clamped to 0..mediaItemCount. knownQueue gets the same index when it fits,
                // otherwise the track is appended.
                val insertAt = (player.currentMediaItemIndex + 1).coerceIn(0, player.mediaItemCount)
                player.addMediaItem(insertAt, mediaItem)
                knownQueue = knownQueue.toMutableList().apply {
                    if (insertAt in 0..size) add(insertAt, track) else add(track)
                }
            }
            syncState(player)
        }
    }

    /**
     * Ignores out-of-range indexes. Otherwise it jumps to the start of that item and plays.
     */
    fun playQueueIndex(index: Int) {
        val player = controller ?: return
        if (index < 0 || index >= player.mediaItemCount) return
        player.seekTo(index, 0L)
        player.play()
        syncState(player)
    }

    /**
     * Both indexes must be valid in the player and must differ. knownQueue is reordered the same
     * way only if both indexes fit it, e.g. moving 0 to 2 in [A,B,C] gives [B,C,A].
     */
    fun moveQueueItem(fromIndex: Int, toIndex: Int) {
        val player = controller ?: return
        if (fromIndex !in 0 until player.mediaItemCount || toIndex !in 0 until player.mediaItemCount) return
        if (fromIndex == toIndex) return
        player.moveMediaItem(fromIndex, toIndex)
        if (fromIndex in knownQueue.indices && toIndex in knownQueue.indices) {
            knownQueue = knownQueue.toMutableList().apply {
                val item = removeAt(fromIndex)
                add(toIndex, item)
            }
        }
        syncState(player)
    }

    /**
     * Removes by position from the player, and from knownQueue when the index is in range there.
     */
    fun removeQueueItem(index: Int) {
        val player = controller ?: return
        if (index !in 0 until player.mediaItemCount) return
        player.removeMediaItem(index)
        if (index in knownQueue.indices) {
            knownQueue = knownQueue.toMutableList().apply { removeAt(index) }
        }
        syncState(player)
    }

    /**
     * Removes every entry whose media id parses to trackId. It walks from the end so that each
     * removal leaves the indexes still to be checked unchanged. knownQueue also drops every track
     * with that id.
     */
    fun removeTrackFromQueue(trackId: Int) {
        val player = controller ?: return
        for (i in player.mediaItemCount - 1 downTo 0) {
            if (player.getMediaItemAt(i).mediaId.toIntOrNull() == trackId) {
                player.removeMediaItem(i)
            }
        }
        knownQueue = knownQueue.filterNot { it.id == trackId }
        syncState(player)
    }

    /**
     * Clamps the value, e.g. 1.4 becomes 1.0, and applies it to the controller (if connected) and
     * to the state at once. The value is then saved on the IO dispatcher.
     */
    fun setVolume(value: Float) {
        val v = value.coerceIn(0f, 1f)
        userVolume = v
        controller?.volume = v
        _state.value = _state.value.copy(volume = v)
        scope.launch(Dispatchers.IO) {
            sessionStore.setVolume(v)
        }
    }

    /**
     * Detaches the listener, releases the controller and cancels any pending build. The ticker
     * keeps running but idles, and a later reconnectIfNeeded starts over.
     */
    fun release() {
        controller?.removeListener(listener)
        controller?.release()
        controller = null
        controllerFuture?.cancel(true)
        controllerFuture = null
    }

    /**
     * Returns the current controller, or starts a connection if none is pending. It then waits on
     * the future's get on the main dispatcher. Returns null if there is no future or if get
     * throws, for example on failure or cancellation.
     */
    private suspend fun awaitController(): MediaController? {
        controller?.let { return it }
        reconnectIfNeeded()
        return withContext(Dispatchers.Main) {
            try {
                controllerFuture?.get()
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Rebuilds the whole PlayerUiState from the player. The queue is read back from each item's
     * extras, and only the current item is given the player as a duration fallback. Items that
     * yield null are dropped.
     */
    internal fun syncState(player: Player?) {
        if (player == null) return

        val queue = (0 until player.mediaItemCount).mapNotNull { i ->
            val item = player.getMediaItemAt(i)
            item.toTrackDto(if (i == player.currentMediaItemIndex) player else null)
        }
        // The read-back list replaces knownQueue only when the sizes match, so the app's list is
        // kept while the two counts differ.
        if (queue.isNotEmpty() && queue.size == knownQueue.size) {
            knownQueue = queue
        }

        val currentMediaItem = player.currentMediaItem
        val current = currentMediaItem?.toTrackDto(player)
        val index = player.currentMediaItemIndex.coerceAtLeast(0)
        val isPlaying = player.isPlaying
        val position = player.currentPosition.coerceAtLeast(0)
        // Uses the player's duration when positive, otherwise the track's seconds times 1000 (e.g.
        // 215 s gives 215000 ms), otherwise 0.
        val duration = player.duration.takeIf { it > 0 } ?: (current?.duration?.toLong()?.times(1000)) ?: 0
        val buffered = player.bufferedPosition.coerceAtLeast(0)

        _state.value = PlayerUiState(
            queue = knownQueue,
            current = current,
            currentIndex = index,
            isPlaying = isPlaying,
            positionMs = position,
            durationMs = duration,
            bufferedMs = buffered,
            volume = userVolume,
        )
    }
}

/**
 * Packs every TrackDto field into metadata extras so toTrackDto can rebuild the track. Nulls
 * become empty strings, 0 or false, and a null fmt becomes mp3. The media id is the track id as
 * text, which removeTrackFromQueue and toTrackDto parse back.
 */
internal fun TrackDto.toMediaItem(uri: String): MediaItem {
    val extras = Bundle().apply {
        putInt("track_id", id)
        putString("title", title ?: "")
        putString("artist", artist ?: "")
        putString("album", album ?: "")
        putString("filename", filename ?: "")
        putString("cover_url", coverUrl ?: "")
        putInt("duration", duration ?: 0)
        putString("fmt", fmt ?: "mp3")
        putString("created_at", createdAt ?: "")
        putString("youtube_id", youtubeId ?: "")
        putLong("file_size", fileSize ?: 0L)
        putBoolean("liked", liked ?: false)
    }
    // A blank or missing cover URL leaves the artwork unset.
    val metadata = MediaMetadata.Builder()
        .setTitle(title ?: "")
        .setArtist(artist ?: "")
        .setAlbumTitle(album ?: "")
        .setArtworkUri(coverUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse))
        .setExtras(extras)
        .build()

    return MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(uri)
        .setMediaMetadata(metadata)
        .build()
}

/**
 * Reverses toMediaItem. The id comes from extras, or else from the parsed media id, and returns
 * null when neither is available. A stored duration of 0 falls back to the player's duration in
 * whole seconds, e.g. 183400 ms gives 183, when a player is passed. Otherwise the duration is 0.
 */
internal fun MediaItem.toTrackDto(player: Player?): TrackDto? {
    val metaExtras = mediaMetadata.extras
    val trackId = metaExtras?.getInt("track_id") ?: mediaId.toIntOrNull() ?: return null
    return TrackDto(
        id = trackId,
        title = metaExtras?.getString("title") ?: mediaMetadata.title?.toString() ?: "",
        artist = metaExtras?.getString("artist") ?: mediaMetadata.artist?.toString() ?: "",
        album = metaExtras?.getString("album") ?: mediaMetadata.albumTitle?.toString() ?: "",
        filename = metaExtras?.getString("filename") ?: "",
        fmt = metaExtras?.getString("fmt") ?: "mp3",
        duration = metaExtras?.getInt("duration")?.takeIf { it > 0 }
            ?: player?.duration?.takeIf { it > 0 }?.div(1000)?.toInt()
            ?: 0,
        coverUrl = metaExtras?.getString("cover_url") ?: "",
        youtubeId = metaExtras?.getString("youtube_id") ?: "",
        fileSize = metaExtras?.getLong("file_size") ?: 0L,
        liked = metaExtras?.getBoolean("liked") ?: false,
        createdAt = metaExtras?.getString("created_at") ?: "",
    )
}

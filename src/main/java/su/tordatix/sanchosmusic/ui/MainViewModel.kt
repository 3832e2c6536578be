/*
 * Holds the app's whole screen state in one AppUiState flow and turns user actions into repository
 * and player calls. Each action launches a coroutine in viewModelScope and wraps the call in
 * runCatching. It then writes results, loading flags or errors back by copying the latest state
 * value, and most failures surface through the single message field. Two collectors started in
 * init fill in the base URL and react to token changes. A successful sign-in, session restore or
 * saved setting fans out into refreshAll, while library paging keeps its position in
 * currentLibraryOffset, which loadLibrary advances and logout resets.
 */
package su.tordatix.sanchosmusic.ui

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import su.tordatix.sanchosmusic.data.AppContainer
import su.tordatix.sanchosmusic.data.MusicRepository
import su.tordatix.sanchosmusic.data.PlaylistDto
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.data.UserDto
import su.tordatix.sanchosmusic.data.YouTubeTrackDto
import su.tordatix.sanchosmusic.player.PlayerConnection

class MainViewModel(private val container: AppContainer) : ViewModel() {
    private val repo = container.musicRepository
    val player: PlayerConnection = container.playerConnection

    /**
     * Every writer replaces the value with a copy of whatever is current at that moment, so
     * coroutines finishing in any order each apply only the fields they name.
     */
    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /**
     * Counts the library items already held and is used as skip for the next page; a reset load
     * and logout set it back to 0.
     */
    private var currentLibraryOffset = 0
    private val pageSize = 50

    init {
        viewModelScope.launch {
            // first() suspends until the store emits once, so booting keeps its initial value
            // until the stored base URL is known.
            val base = container.sessionStore.baseUrl.first()
            _uiState.value = _uiState.value.copy(booting = false, baseUrl = base)
        }
        viewModelScope.launch {
            // Every token emission updates state; a blank or missing token clears the user and
            // stats, a stored one restores the session unless a sign-in in progress saved it (that
            // sign-in loads the user and data itself).
            repo.tokenFlow.collect { token ->
                _uiState.value = _uiState.value.copy(authToken = token.orEmpty())
                if (token.isNullOrBlank()) {
                    _uiState.value = _uiState.value.copy(user = null, stats = null)
                } else if (!_uiState.value.authLoading) {
                    restoreSession()
                }
            }
        }
    }

    fun restoreSession() {
        viewModelScope.launch {
            // Asks the server for the current user; on success the token is reread from the
            // session store so the state carries the saved value.
            runCatching { repo.me() }.onSuccess { me ->
                val token = container.sessionStore.token.first().orEmpty()
                _uiState.value = _uiState.value.copy(user = me, authToken = token, authError = null)
                refreshAll(resetLibrary = true)
            }.onFailure { error ->
                Log.e("MainViewModel", "restoreSession failed", error)
                // Only the in-memory state is cleared here, not the session store, and authError
                // stays null so a failed restore shows no sign-in error.
                _uiState.value = _uiState.value.copy(user = null, authToken = "", authError = null)
            }
        }
    }

    fun login(username: String, password: String, register: Boolean) {
        viewModelScope.launch {
            // Setting authLoading before the repository call keeps the init token collector from
            // starting restoreSession for a token saved during this sign-in.
            _uiState.value = _uiState.value.copy(authLoading = true, authError = null)
            runCatching {
                // One path serves both forms: register picks the repository call, and either one
                // yields the signed-in user.
                if (register) repo.register(username, password) else repo.login(username, password)
            }.onSuccess { me ->
                val token = container.sessionStore.token.first().orEmpty()
                _uiState.value = _uiState.value.copy(user = me, authLoading = false, authError = null, authToken = token)
                refreshAll(resetLibrary = true)
            }.onFailure { error ->
                Log.e("MainViewModel", "login failed", error)
                _uiState.value = _uiState.value.copy(authLoading = false, authError = error.message ?: "Не удалось войти")
            }
        }
    }

    fun loginWithTordatixToken(token: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(authLoading = true, authError = null)
            runCatching { repo.loginWithTordatixCookieToken(token) }.onSuccess { me ->
                val authToken = container.sessionStore.token.first().orEmpty()
                // Clearing tordatixAuthStartUrl ends the external sign-in flow in state once the
                // user is known.
                _uiState.value = _uiState.value.copy(user = me, authLoading = false, authError = null, authToken = authToken, tordatixAuthStartUrl = null)
                refreshAll(resetLibrary = true)
                // A null tordatix block counts as not linked, so the generic success text is
                // shown.
                publishMessage(if (me.tordatix?.linked == true) "Tordatix ID подключён" else "Вход выполнен")
            }.onFailure { error ->
                Log.e("MainViewModel", "loginWithTordatixToken failed", error)
                _uiState.value = _uiState.value.copy(authLoading = false, authError = error.message ?: "Не удалось завершить вход")
            }
        }
    }

    /**
     * The URL is not kept in state; it goes straight to onReady once the request finishes. A
     * failure only publishes a message and leaves authError unchanged.
     */
    fun startTordatixAuth(link: Boolean = false, onReady: (String) -> Unit) {
        viewModelScope.launch {
            runCatching { repo.tordatixAuthStartUrl(link) }
                .onSuccess { url ->
                    _uiState.value = _uiState.value.copy(authError = null)
                    onReady(url)
                }
                .onFailure { error ->
                    publishMessage(error.message ?: "Не удалось открыть Tordatix ID")
                }
        }
    }

    fun closeTordatixAuth() {
        _uiState.value = _uiState.value.copy(tordatixAuthStartUrl = null, tordatixAuthOpen = false)
    }

    /**
     * Puts the text both into authError and into the one-shot message, and closes the external
     * auth flow.
     */
    fun failTordatixAuth(message: String) {
        _uiState.value = _uiState.value.copy(authError = message, tordatixAuthStartUrl = null, tordatixAuthOpen = false, message = message)
    }

    fun openTordatixAccountUrl(onReady: (String) -> Unit) {
        // With no signed-in user this returns silently, before any coroutine starts.
        val current = _uiState.value.user ?: return
        viewModelScope.launch {
            runCatching { repo.tordatixAccountUrl(current) }
                .onSuccess { url -> onReady(url) }
                .onFailure { error ->
                    publishMessage(error.message ?: "Не удалось открыть страницу аккаунта Tordatix ID")
                }
        }
    }

    fun openTordatixAccountUrl(user: UserDto?, onReady: (String) -> Unit) {
        viewModelScope.launch {
            // A null user makes !! throw inside runCatching, so it is reported like any request
            // failure, with the fallback text when the exception has no message.
            runCatching { repo.tordatixAccountUrl(user!!) }
                .onSuccess(onReady)
                .onFailure { publishMessage(it.message ?: "Не удалось открыть аккаунт") }
        }
    }

    fun logout() {
        viewModelScope.launch {
            repo.logout()
            currentLibraryOffset = 0
            // The state is rebuilt from AppUiState defaults, dropping user, lists and messages;
            // only the current base URL survives, and booting stays false.
            _uiState.value = AppUiState(booting = false, baseUrl = _uiState.value.baseUrl)
        }
    }

    /**
     * Edits state only; nothing is persisted until saveBaseUrl runs.
     */
    fun updateBaseUrl(value: String) {
        _uiState.value = _uiState.value.copy(baseUrl = value)
    }

    fun saveBaseUrl() {
        viewModelScope.launch {
            runCatching { repo.saveBaseUrl(_uiState.value.baseUrl) }
                .onSuccess {
                    // Signed-out users get no reload; for a signed-in user everything is refetched
                    // starting from the first library page.
                    if (_uiState.value.user != null) {
                        refreshAll(resetLibrary = true)
                    }
                }
                .onFailure { error ->
                    publishMessage(error.message ?: "Не удалось сохранить настройки")
                }
        }
    }

    /**
     * Starts four independent coroutines whose results can land in any order, each writing only
     * its own fields; only the library load uses resetLibrary.
     */
    fun refreshAll(resetLibrary: Boolean = false) {
        loadStats()
        loadPlaylists()
        loadLikedTracks()
        loadLibrary(reset = resetLibrary)
    }

    fun loadStats() {
        // Failures are ignored, so the previous stats stay in state.
        viewModelScope.launch { runCatching { repo.stats() }
            .onSuccess { stats -> _uiState.value = _uiState.value.copy(stats = stats) } }
    }

    fun loadLibrary(reset: Boolean = false) {
        viewModelScope.launch {
            // The offset is read before the reset so a reset load always requests skip 0.
            val offset = if (reset) 0 else currentLibraryOffset
            if (reset) currentLibraryOffset = 0
            // A reset empties the list and raises libraryLoading; a next-page load keeps the items
            // and raises libraryLoadingMore instead.
            _uiState.value = _uiState.value.copy(
                libraryLoading = reset,
                libraryLoadingMore = !reset,
                libraryError = null,
                libraryItems = if (reset) emptyList() else _uiState.value.libraryItems,
            )
            runCatching { repo.library(skip = offset, limit = pageSize) }
                .onSuccess { page ->
                    val merged = if (reset) {
                        page.items ?: emptyList()
                    } else {
                        // Appended items are deduplicated by id, keeping the first copy. Example:
                        // with 50 items shown, a page of 50 that repeats 2 of them gives 98
                        // merged, and the next request uses skip 98.
                        _uiState.value.libraryItems.plus(page.items ?: emptyList()).distinctBy { it.id }
                    }
                    // Next page starts after everything already shown
                    currentLibraryOffset = merged.size
                    _uiState.value = _uiState.value.copy(
                        libraryItems = merged,
                        libraryTotal = page.total ?: 0,
                        libraryHasMore = page.hasMore ?: false,
                        libraryLoading = false,
                        libraryLoadingMore = false,
                    )
                }
                .onFailure { err ->
                    Log.e("MainViewModel", "loadLibrary failed", err)
                    val msg = err.message ?: "Не удалось загрузить библиотеку"
                    _uiState.value = _uiState.value.copy(
                        libraryLoading = false,
                        libraryLoadingMore = false,
                        libraryError = msg,
                    )
                    // The error is shown both in libraryError and as the one-shot message.
                    publishMessage(msg)
                }
        }
    }

    fun loadMoreLibraryIfNeeded(lastVisibleIndex: Int) {
        val state = _uiState.value
        // Stops overlapping page loads and paging past the end.
        if (state.libraryLoading || state.libraryLoadingMore || !state.libraryHasMore) return
        // Prefetch the next page once the list is scrolled close to its end.
        if (lastVisibleIndex >= state.libraryItems.lastIndex - 6) {
            // With 50 items lastIndex is 49, so any visible index from 43 upward requests the next
            // page.
            loadLibrary(reset = false)
        }
    }

    fun runSearch(query: String) {
        // The raw query is stored before the blank check; only the request uses the trimmed text.
        _uiState.value = _uiState.value.copy(searchQuery = query)
        if (query.isBlank()) {
            // A blank query clears both result lists and any error without making a request.
            _uiState.value = _uiState.value.copy(searchLoading = false, searchLocalResults = emptyList(), searchYoutubeResults = emptyList(), searchError = null)
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(searchLoading = true, searchError = null)
            // On failure the earlier results stay in place; only the loading flag and error
            // change.
            runCatching { repo.search(query.trim()) }
                .onSuccess { search ->
                    _uiState.value = _uiState.value.copy(
                        searchLoading = false,
                        searchLocalResults = search.items.orEmpty(),
                        searchYoutubeResults = search.youtubeResults.orEmpty(),
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(searchLoading = false, searchError = error.message ?: "Поиск не удался")
                }
        }
    }

    fun explicitYoutubeSearch() {
        // Reuses the query stored by runSearch, so it does nothing until a non-blank search was
        // typed.
        val query = _uiState.value.searchQuery.trim()
        if (query.isBlank()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(searchLoading = true, searchError = null)
            // Replaces only the YouTube results; local results from the last runSearch stay.
            runCatching { repo.explicitYoutubeSearch(query) }
                .onSuccess { items ->
                    _uiState.value = _uiState.value.copy(searchLoading = false, searchYoutubeResults = items)
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(searchLoading = false, searchError = error.message ?: "Не удалось найти на YouTube")
                }
        }
    }

    fun loadPlaylists() {
        viewModelScope.launch {
            runCatching { repo.playlists() }
                .onSuccess { playlists -> _uiState.value = _uiState.value.copy(playlists = playlists, playlistError = null) }
                .onFailure { error ->
                    Log.e("MainViewModel", "loadPlaylists failed", error)
                    _uiState.value = _uiState.value.copy(playlistError = error.message ?: "Не удалось загрузить плейлисты")
                }
        }
    }

    fun openPlaylist(playlist: PlaylistDto) {
        // Selection and an empty track list are set before the request, so tracks of the
        // previously opened playlist never appear under the new one.
        _uiState.value = _uiState.value.copy(selectedPlaylist = playlist, playlistLoading = true, selectedPlaylistTracks = emptyList())
        viewModelScope.launch {
            runCatching { repo.playlistTracks(playlist.id) }
                .onSuccess { tracks -> _uiState.value = _uiState.value.copy(playlistLoading = false, selectedPlaylistTracks = tracks) }
                .onFailure { error ->
                    Log.e("MainViewModel", "openPlaylist failed", error)
                    // Errors go into playlistError, shared with loadPlaylists, so either can
                    // overwrite the other's text.
                    _uiState.value = _uiState.value.copy(playlistLoading = false, playlistError = error.message ?: "Не удалось загрузить плейлист")
                }
        }
    }

    fun closePlaylist() {
        // Only the selection and its tracks are cleared; loading flags and errors are left
        // untouched.
        _uiState.value = _uiState.value.copy(selectedPlaylist = null, selectedPlaylistTracks = emptyList())
    }

    fun createPlaylist(name: String) {
        // Blank names are dropped without a message; accepted names are trimmed.
        if (name.isBlank()) return
        viewModelScope.launch {
            runCatching { repo.createPlaylist(name.trim()) }
                .onSuccess {
                    publishMessage("Плейлист создан")
                    loadPlaylists()
                }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось создать плейлист") }
        }
    }

    fun renamePlaylist(playlist: PlaylistDto, newName: String) {
        if (newName.isBlank()) return
        viewModelScope.launch {
            runCatching { repo.renamePlaylist(playlist.id, newName.trim()) }
                .onSuccess {
                    publishMessage("Плейлист переименован")
                    loadPlaylists()
                    // The playlist returned by the rename is reopened, which selects it under its
                    // new name and refetches its tracks.
                    openPlaylist(it)
                }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось переименовать плейлист") }
        }
    }

    fun deletePlaylist(playlist: PlaylistDto) {
        viewModelScope.launch {
            runCatching { repo.deletePlaylist(playlist.id) }
                .onSuccess {
                    publishMessage("Плейлист удалён")
                    // The detail view closes only when the deleted playlist is the one open.
                    if (_uiState.value.selectedPlaylist?.id == playlist.id) closePlaylist()
                    loadPlaylists()
                }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось удалить плейлист") }
        }
    }

    fun addTrackToPlaylist(playlist: PlaylistDto, track: TrackDto) {
        viewModelScope.launch {
            runCatching { repo.addTrackToPlaylist(playlist.id, track.id) }
                .onSuccess {
                    publishMessage("Добавлено в ${playlist.name}")
                    loadPlaylists()
                    // The open track list is refetched only when it shows the playlist that just
                    // changed.
                    if (_uiState.value.selectedPlaylist?.id == playlist.id) openPlaylist(playlist)
                }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось добавить трек") }
        }
    }

    fun removeTrackFromCurrentPlaylist(track: TrackDto) {
        // The playlist is captured at call time; after success it is reopened, which selects it
        // again even if the view was closed meanwhile.
        val playlist = _uiState.value.selectedPlaylist ?: return
        viewModelScope.launch {
            runCatching { repo.removeTrackFromPlaylist(playlist.id, track.id) }
                .onSuccess {
                    publishMessage("Трек удалён")
                    openPlaylist(playlist)
                }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось удалить трек") }
        }
    }

    fun loadLikedTracks() {
        viewModelScope.launch {
            // Failures are ignored and the previous liked list stays.
            runCatching { repo.likedTracks() }
                .onSuccess { tracks -> _uiState.value = _uiState.value.copy(likedItems = tracks) }
        }
    }

    fun toggleLike(track: TrackDto) {
        viewModelScope.launch {
            runCatching { repo.toggleLike(track.id) }
                .onSuccess { liked ->
                    updateTrackEverywhere(track.id) { dto -> dto.copy(liked = liked) }
                    loadLikedTracks()
                    loadStats()
                }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось изменить лайк") }
        }
    }

    fun playTracks(tracks: List<TrackDto>, index: Int) {
        viewModelScope.launch {
            // Errors from starting the queue become a message; success publishes nothing.
            runCatching { player.playQueue(repo, tracks, index) }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось включить трек") }
        }
    }

    fun addTrackToQueue(track: TrackDto) {
        viewModelScope.launch {
            runCatching { player.addTrackToQueue(repo, track) }
                .onSuccess { publishMessage("Добавлено в очередь") }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось добавить в очередь") }
        }
    }

    fun downloadToDevice(track: TrackDto) {
        viewModelScope.launch {
            runCatching { repo.enqueueTrackDownload(track) }
                .onSuccess { publishMessage("Скачивание началось") }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось скачать") }
        }
    }

    fun addYoutubeToLibrary(item: YouTubeTrackDto) {
        viewModelScope.launch {
            // A pending entry appears at once, before the server answers; a null title shows as an
            // empty string.
            _uiState.value = _uiState.value.copy(activeDownload = DownloadUiState(title = item.title ?: "", status = "pending", progress = 0f))
            runCatching { repo.startYoutubeDownload(item.id, item.title.orEmpty()) }
                .onSuccess { start ->
                    if (start.status == "exists") {
                        _uiState.value = _uiState.value.copy(activeDownload = null)
                        publishMessage("Трек уже есть")
                        refreshAll(resetLibrary = true)
                    } else if (!start.taskId.isNullOrBlank()) {
                        pollDownloadTask(start.taskId, item.title.orEmpty())
                    }
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(activeDownload = null)
                    publishMessage(error.message ?: "Не удалось начать скачивание")
                }
        }
    }

    private fun pollDownloadTask(taskId: String, title: String) {
        viewModelScope.launch {
            runCatching {
                // Each intermediate status replaces activeDownload with title, status and
                // progress, while phase and error keep their defaults; the returned value is
                // treated as the final status.
                repo.pollDownload(taskId) { status ->
                    _uiState.value = _uiState.value.copy(activeDownload = DownloadUiState(title = title, status = status.status, progress = status.progress))
                }
            }.onSuccess { final ->
                if (final.status == "done") {
                    publishMessage("Добавлено в библиотеку")
                    refreshAll(resetLibrary = true)
                    // A non-blank search is rerun so its results reflect the newly added track.
                    if (_uiState.value.searchQuery.isNotBlank()) {
                        runSearch(_uiState.value.searchQuery)
                    }
                } else if (final.status == "error") {
                    publishMessage(final.error ?: "Ошибка скачивания")
                }
                // The entry is cleared whatever the final status, including values other than done
                // and error.
                _uiState.value = _uiState.value.copy(activeDownload = null)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(activeDownload = null)
                publishMessage(error.message ?: "Ошибка скачивания")
            }
        }
    }

    fun uploadUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(uploading = true, uploadResult = null)
            runCatching { repo.uploadUris(uris) }
                .onSuccess { result ->
                    val msg = buildString {
                        // Example: a count of 5 with two failures gives "Загружено: 5 • ошибок:
                        // 2"; a null count prints 0, and a null or empty failed list adds nothing.
                        append("Загружено: ${result.count ?: 0}")
                        if (!result.failed.isNullOrEmpty()) append(" • ошибок: ${result.failed.size}")
                    }
                    _uiState.value = _uiState.value.copy(uploading = false, uploadResult = msg)
                    publishMessage(msg)
                    // The library is reloaded from its first page so uploaded tracks appear.
                    refreshAll(resetLibrary = true)
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(uploading = false)
                    publishMessage(error.message ?: "Загрузка не удалась")
                }
        }
    }

    /**
     * These queue and volume calls go straight to the player connection, with no coroutine and no
     * error handling.
     */
    fun setPlayerVolume(value: Float) = player.setVolume(value)

    fun playQueueIndex(index: Int) = player.playQueueIndex(index)

    fun moveQueueItem(from: Int, to: Int) {
        player.moveQueueItem(from, to)
    }

    fun removeQueueItem(index: Int) = player.removeQueueItem(index)

    fun deleteTrackFromLibrary(track: TrackDto) {
        viewModelScope.launch {
            runCatching { repo.deleteTrack(track.id) }
                .onSuccess {
                    // After the server deletes the track, it is dropped from the play queue and
                    // filtered out of all four local lists in place, without refetching the
                    // library.
                    player.removeTrackFromQueue(track.id)
                    _uiState.value = _uiState.value.copy(
                        libraryItems = _uiState.value.libraryItems.filterNot { it.id == track.id },
                        likedItems = _uiState.value.likedItems.filterNot { it.id == track.id },
                        searchLocalResults = _uiState.value.searchLocalResults.filterNot { it.id == track.id },
                        selectedPlaylistTracks = _uiState.value.selectedPlaylistTracks.filterNot { it.id == track.id },
                    )
                    publishMessage("Трек удалён из библиотеки")
                    // Stats and playlists are refetched because their contents may have included
                    // the deleted track.
                    loadStats()
                    loadPlaylists()
                }
                .onFailure { error -> publishMessage(error.message ?: "Не удалось удалить трек") }
        }
    }

    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    private fun publishMessage(message: String) {
        // Only one message is held; a newer one replaces an unread older one until clearMessage
        // sets it to null.
        _uiState.value = _uiState.value.copy(message = message)
    }

    /**
     * Applies transform to every copy of the track in the four track lists, reading state once and
     * writing once; the playlists list and activeDownload are left as they are.
     */
    private fun updateTrackEverywhere(trackId: Int, transform: (TrackDto) -> TrackDto) {
        val current = _uiState.value
        _uiState.value = current.copy(
            libraryItems = current.libraryItems.map { if (it.id == trackId) transform(it) else it },
            likedItems = current.likedItems.map { if (it.id == trackId) transform(it) else it },
            searchLocalResults = current.searchLocalResults.map { if (it.id == trackId) transform(it) else it },
            selectedPlaylistTracks = current.selectedPlaylistTracks.map { if (it.id == trackId) transform(it) else it },
        )
    }
}

package su.tordatix.sanchosmusic.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import su.tordatix.sanchosmusic.data.MusicRepository
import su.tordatix.sanchosmusic.data.PlaylistDto
import su.tordatix.sanchosmusic.data.TrackDto
import su.tordatix.sanchosmusic.data.UserDto

/**
 * Single immutable snapshot for the whole screen; updates go through copy on the view model's
 * flow.
 */
data class AppUiState(
    val authLoading: Boolean = true,
    val profile: UserDto? = null,
    val token: String = "",
    val loginBusy: Boolean = false,
    val loginError: String? = null,
    val libraryLoading: Boolean = false,
    val libraryLoadingMore: Boolean = false,
    val libraryError: String? = null,
    val searchLoading: Boolean = false,
    val searchLoadingMore: Boolean = false,
    val searchError: String? = null,
    val libraryItems: List<TrackDto> = emptyList(),
    val libraryTotal: Int = 0,
    val libraryHasMore: Boolean = false,
    val searchItems: List<TrackDto> = emptyList(),
    val searchTotal: Int = 0,
    val searchHasMore: Boolean = false,
    val playlists: List<PlaylistDto> = emptyList(),
    val recommendedTracks: List<TrackDto> = emptyList(),
    val recommendedPlaylists: List<PlaylistDto> = emptyList(),
    val userPlaylists: List<PlaylistDto> = emptyList(),
    val profileLoading: Boolean = false,
    val downloadState: DownloadUiState? = null,
    val isForcedSearchResult: Boolean = false,
    val forcedSearchQuery: String? = null,

    val smartWave: List<TrackDto> = emptyList(),

    val waveSeeds: List<String> = emptyList(),
    val message: String? = null,
)

class MainViewModel(
    private val repo: MusicRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState

    /**
     * Page size for library requests, also the limit passed to the repository.
     */
    private val pageSize = 50

    init {
        viewModelScope.launch {
            // Every token emission updates state; a null token becomes an empty string so blank
            // checks cover both.
            repo.tokenFlow.collect { token ->
                val currentToken = token ?: ""
                _uiState.value = _uiState.value.copy(token = currentToken)
                if (currentToken.isNotBlank()) {
                    restoreSession()
                } else {
                    // No stored token: drop any previously loaded profile
                    _uiState.value = _uiState.value.copy(profile = null)
                }
            }
        }
    }

    fun loadLibrary(reset: Boolean = false) {
        viewModelScope.launch {
            // A reset always restarts at zero; otherwise paging continues from the count of tracks
            // already merged.
            val offset = if (reset) 0 else currentLibraryOffset
            if (reset) currentLibraryOffset = 0
            // A reset clears the list and shows the full loader; a follow-up page keeps items and
            // shows the "more" loader.
            _uiState.value = _uiState.value.copy(
                libraryLoading = reset,
                libraryLoadingMore = !reset,
                libraryError = null,
                libraryItems = if (reset) emptyList() else _uiState.value.libraryItems,
            )
            runCatching { repo.library(offset = offset, limit = pageSize) }
                .onSuccess { page ->
                    val merged = if (reset) {
                        page.items ?: emptyList()
                    } else {
                        // Appended pages drop tracks whose id is already shown, keeping the first
                        // copy.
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
                    // A failure leaves already loaded items untouched and only sets the error and
                    // message.
                    val msg = err.message ?: "Не удалось загрузить библиотеку"
                    _uiState.value = _uiState.value.copy(
                        libraryLoading = false,
                        libraryLoadingMore = false,
                        libraryError = msg,
                    )
                    publishMessage(msg)
                }
        }
    }

    /**
     * onReady runs only when the account URL is obtained; failures surface as a message instead.
     */
    fun openTordatixAccountUrl(user: UserDto?, onReady: (String) -> Unit) {
        viewModelScope.launch {
            runCatching { repo.tordatixAccountUrl(user) }
                .onSuccess(onReady)
                .onFailure { publishMessage(it.message ?: "Не удалось открыть аккаунт") }
        }
    }
}

/*
 * Robolectric tests of the playlists screen and the track menu's playlist actions, checked against
 * what the server holds. Where a test only needs playlists or likes to exist, it makes them
 * directly through the repository before launch. serverPlaylists then reads back every playlist's
 * track titles to compare with the expected map.
 */
package su.tordatix.sanchosmusic

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlaylistsTest : ScreenTest() {
    /**
     * Looked up through the app on each use.
     */
    private val repo get() = app().container.musicRepository

    /**
     * Maps each playlist name to its track titles, making one request per playlist.
     */
    private fun serverPlaylists() = runBlocking { repo.playlists().associate { it.name to repo.playlistTracks(it.id).map { t -> t.title } } }

    private fun createPlaylist(name: String) {
        field("Новый плейлист").performTextInput(name)
        compose.onNodeWithText("Создать").performClick()
    }

    @Test
    fun trackMenuAddsTheTrackToTheChosenPlaylist() {
        signUp()
        upload("Band - One.wav")
        runBlocking { repo.createPlaylist("Mix"); repo.createPlaylist("Road") }
        launchSignedIn()
        waitFor("One")
        trackMenu("One", "В плейлист")
        compose.onNodeWithText("Road").performClick()
        waitFor("Добавлено в Road")
        // Only the chosen playlist receives the track.
        assertEquals(mapOf("Mix" to emptyList<String>(), "Road" to listOf("One")), serverPlaylists())
    }

    @Test
    fun playlistsAreCreatedOpenedRenamedEmptiedAndDeletedBesideTheLikedTracks() {
        signUp()
        upload("Band - One.wav", "Band - Two.wav")
        // Likes Two before launch; the liked list then shows it on the playlists tab.
        runBlocking { repo.toggleLike(repo.library(0, 30).items!!.first { it.title == "Two" }.id) }
        launchSignedIn()
        compose.onNodeWithText("Плейлисты").performClick()
        createPlaylist("Chill")
        waitFor("Chill")
        // A blank name creates no playlist, so the names checked below are only Chill and Focus.
        createPlaylist(" ")
        createPlaylist("Focus")
        waitFor("Focus")
        waitFor("Two")
        assertEquals(listOf("Chill", "Focus"), state().playlists.map { it.name })

        val one = state().libraryItems.first { it.title == "One" }
        // The track is added on the server only, so Focus must load its tracks when it opens.
        runBlocking { repo.addTrackToPlaylist(state().playlists.first { it.name == "Focus" }.id, one.id) }
        compose.onNodeWithText("Chill").performClick()
        // Starts a rename in Chill and leaves, to check that the open rename does not carry over
        // to Focus.
        compose.onNodeWithContentDescription("Переименовать").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Focus").performClick()
        waitFor("One")
        field("Название").assertDoesNotExist()
        compose.onNodeWithContentDescription("Переименовать").performClick()
        field("Название").performTextReplacement("Deep Focus")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor("Deep Focus")
        // Lets the rename reach the server before going on.
        waitForRequests()

        trackMenu("One", "Убрать из плейлиста")
        // Waits until the removal shows in the state and loading has ended.
        waitUntil { state().selectedPlaylistTracks.isEmpty() && !state().playlistLoading }
        compose.onNodeWithText("One").assertDoesNotExist()
        compose.onNodeWithContentDescription("Удалить плейлист").performClick()
        waitFor("Плейлист удалён")
        // Lets the delete finish, so the server check sees it.
        waitForRequests()
        compose.onNodeWithText("Deep Focus").assertDoesNotExist()
        assertEquals(mapOf("Chill" to emptyList<String>()), serverPlaylists())
    }
}

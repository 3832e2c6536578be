/*
 * Robolectric tests that drive the signed-in home screen of MainActivity against the local test
 * music server. Each test signs up a fresh user through the repository and uploads generated WAV
 * files before launch, so the tracks are already on the server. It then calls launchSignedIn,
 * which waits for the home screen and its first requests. Assertions read the composed UI and the
 * view model's state through ScreenTest's helpers, and some also check the server's request log or
 * ask the repository directly.
 */
package su.tordatix.sanchosmusic

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HomeScreenTest : ScreenTest() {
    /**
     * Changes the server address in the session store mid-test; the retry test relies on the app's
     * next request using the new address.
     */
    private fun setServer(url: String) = runBlocking { app().container.sessionStore.setBaseUrl(url) }

    @Test
    fun libraryLoadsPagesWhileScrollingAndRetriesAfterAnError() {
        signUp()
        // Fifty-five one-second files named T01 to T55. The list, newest first, therefore starts
        // at T55 and holds more than one page.
        upload(*Array(55) { "Band - T%02d.wav".format(it + 1) })
        launchSignedIn()
        waitFor("T55")
        // Only a first page of 50 is loaded at the start; the other 5 arrive only after scrolling
        // reaches index 50.
        assertEquals(50, state().libraryItems.size)
        compose.onNode(hasScrollAction()).performScrollToIndex(50)
        waitUntil { state().libraryItems.size == 55 }
        // Scrolling to the end brings the oldest upload, T01, into view.
        compose.onNode(hasScrollAction()).performScrollToIndex(55)
        waitFor("T01")

        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        // With an address where the test expects nothing to answer, the refresh fails and the
        // retry button appears.
        setServer("http://127.0.0.1:9/")
        compose.onNodeWithText("Обновить").performClick()
        waitFor("Повторить")
        // The working address is restored before retrying, so the retry succeeds and the list
        // comes back.
        setServer(MusicServer.url)
        compose.onNodeWithText("Повторить").performClick()
        waitFor("T55")
    }

    @Test
    fun searchShowsOwnTracksAndYoutubeResultsAndABlankQueryClears() {
        signUp()
        upload("City Pulse - Neon Rain.wav", "Band - Other.wav")
        launchSignedIn()
        compose.onNodeWithText("Поиск").performClick()
        // The lowercase query must match the uploaded title Neon Rain while the other upload is
        // filtered out.
        compose.onNode(hasSetTextAction()).performTextInput("neon")
        waitFor("Ваша музыка")
        waitFor("YouTube")
        // Neon Rain appears twice: once under the user's own music and once among the YouTube
        // results the server returns.
        assertEquals(2, compose.onAllNodesWithText("Neon Rain").fetchSemanticsNodes().size)
        compose.onNodeWithText("Other").assertDoesNotExist()

        compose.onNodeWithText("YouTube").performClick()
        // The server's log proves the YouTube section ran a search; the trailing space keeps a
        // longer query from matching.
        waitUntil { File("target/music-server.log").readText().contains("GET /api/search?q=neon ") }

        // A query of only whitespace counts as blank and clears both sections.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ")
        waitUntil { compose.onAllNodesWithText("Neon Rain").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("YouTube").assertDoesNotExist()
    }

    @Test
    fun addingAYoutubeResultShowsProgressUntilItIsInTheLibrary() {
        signUp()
        launchSignedIn()
        compose.onNodeWithText("Поиск").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("tides")
        waitFor("Tides")
        // Picks the add button: the clickable node next to the Blue Harbour text that is neither
        // the YouTube heading nor the track title.
        val add = compose.onNode(hasClickAction() and hasAnySibling(hasText("Blue Harbour")) and !hasText("YouTube") and !hasText("Tides"))
        add.performClick()
        // The progress line carries the title and the job state, so a substring match is used.
        waitFor("Tides: running", substring = true)
        waitFor("Добавлено в библиотеку")
        // The new library entry must keep the YouTube id it was added from.
        waitUntil { state().libraryItems.any { it.title == "Tides" && it.youtubeId == "yt-sea-01" } }

        // Adding the same result again is refused with a message that the track already exists.
        add.performClick()
        waitFor("Трек уже есть")
    }

    @Test
    fun likeFlipsTheHeartAndTheLikedListAndStatsFollow() {
        signUp()
        upload("Band - One.wav")
        launchSignedIn()
        waitFor("One")
        // The first tap likes the only track; the library, the liked list and the stats in the
        // view model must all agree.
        compose.onNodeWithContentDescription("Лайк").performClick()
        waitUntil {
            state().run { libraryItems.single().liked == true && likedItems.map { it.title } == listOf("One") && stats?.liked == 1 }
        }
        // A second tap undoes the like in all three places.
        compose.onNodeWithContentDescription("Лайк").performClick()
        waitUntil {
            state().run { libraryItems.single().liked == false && likedItems.isEmpty() && stats?.liked == 0 }
        }
    }

    @Test
    fun trackMenuDownloadsToTheDeviceAndDeletesAfterConfirming() {
        signUp()
        upload("Band - One.wav", "Band - Two.wav")
        launchSignedIn()
        waitFor("One")
        // The token the repository uses, needed to check the download's header and to fetch the
        // file by hand.
        val token = runBlocking { app().container.musicRepository.currentToken() }

        trackMenu("One", "Скачать")
        waitFor("Скачивание началось")
        // The shadow DownloadManager records each request; the last one is the download just
        // started.
        val manager = shadowOf(app().getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        // The file is saved under Music with the uploaded file name.
        assertTrue(request.destination.path!!.endsWith("/Music/Band - One.wav"))
        assertTrue(request.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer $token" })
        val file = URL(request.uri.toString()).openConnection() as HttpURLConnection
        file.setRequestProperty("Authorization", "Bearer $token")
        // The default one-second upload is 44 header bytes plus 8000 one-byte samples, which gives
        // 8044.
        assertEquals(8044, file.inputStream.readBytes().size)

        trackMenu("One", "Удалить из библиотеки")
        // Confirms in the dialog; the track is deleted only after this tap.
        compose.onNodeWithText("Удалить").performClick()
        waitFor("Трек удалён из библиотеки")
        compose.onNodeWithText("One").assertDoesNotExist()
        // Asks the server itself, so the check does not depend on the screen's state.
        val listed = runBlocking { app().container.musicRepository.library(skip = 0, limit = 30) }
        assertEquals(listOf("Two"), listed.items!!.map { it.title })
    }

    @Test
    fun pickedFilesAreUploadedAndTheLibraryRefreshes() {
        signUp()
        launchSignedIn()
        compose.onNodeWithContentDescription("Загрузить файлы").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).peekNextStartedActivityForResult().intent
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            assertEquals("audio/*", request.type)
            // Two picks arrive as ClipData, the way a multi-select picker returns them.
            val picked = ClipData.newRawUri("", AudioFiles.uri("Band - Up1.wav")).apply {
                addItem(ClipData.Item(AudioFiles.uri("Band - Up2.wav")))
            }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = picked })
        }
        // The upload count message appears first, then both new titles after the library refresh.
        waitFor("Загружено: 2")
        waitFor("Up1")
        waitFor("Up2")
    }
}

/*
 * Robolectric tests of playback through the app's player service, read from playerConnection's
 * state. PacedAudioTrack is installed so played audio advances only as the main looper's clock
 * runs. This lets positions and skips be checked step by step. Each test starts with play, which
 * uploads three two-minute tracks and taps one. It then drives the mini player, the full sheet and
 * the queue, and waits for the player state to follow.
 */
package su.tordatix.sanchosmusic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import su.tordatix.sanchosmusic.data.SessionStore

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = [PacedAudioTrack::class])
class PlayerTest : ScreenTest() {
    /**
     * The player's latest published state, read afresh on each call.
     */
    private fun player() = app().container.playerConnection.state.value

    private fun queueTitles() = player().queue.map { it.title }

    /**
     * Sets a slider through its SetProgress action. The index is its order in the semantics tree:
     * in the sheet, 0 is the seek bar and 1 the volume.
     */
    private fun setSlider(index: Int, value: Float) =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /** Signs up with three two-minute tracks (listed newest first: Three, Two, One) and taps one. */
    private fun play(title: String) {
        signUp()
        upload("Band - One.wav", "Band - Two.wav", "Band - Three.wav", seconds = 120)
        launchSignedIn()
        waitFor("Three")
        // The tapped list becomes the queue, with playback starting at the tapped track.
        compose.onNodeWithText(title).performClick()
        waitUntil { player().current?.title == title && player().isPlaying }
    }

    /**
     * Taps a control and waits until the playing flag matches.
     */
    private fun toggle(description: String, playing: Boolean) {
        compose.onNodeWithContentDescription(description).performClick()
        waitUntil { player().isPlaying == playing }
    }

    @Test
    fun tappingATrackPlaysThatListFromItThroughTheService() {
        play("Two")
        // The whole list is queued in display order, not only the tapped track onward.
        assertEquals(listOf("Three", "Two", "One"), queueTitles())
        val token = runBlocking { app().container.musicRepository.currentToken() }
        val file = player().current!!.filename!!
        // The stream request in the server log carries the file name, with the token as a query
        // parameter.
        waitUntil { File("target/music-server.log").readText().contains("GET /stream/$file?token=$token ") }
        compose.onNodeWithContentDescription("Открыть плеер").assertExists()
    }

    @Test
    fun sheetControlsPlayPauseSkipSeekAndKeepTheVolume() {
        play("Two")
        compose.onNodeWithContentDescription("Открыть плеер").performClick()
        // Three toggles end paused, so the skips that follow happen while playback is stopped.
        toggle("Пауза/плей", playing = false)
        toggle("Пауза/плей", playing = true)
        toggle("Пауза/плей", playing = false)
        compose.onNodeWithContentDescription("Вперёд").performClick()
        // Next from Two is One, the following track in the newest-first queue; back returns to
        // Two.
        waitUntil { player().current?.title == "One" }
        compose.onNodeWithContentDescription("Назад").performClick()
        waitUntil { player().current?.title == "Two" }

        setSlider(0, 0.5f)
        // Half of the 120 000 ms duration: 0.5 × 120 000 = 60 000 ms.
        waitUntil { player().durationMs == 120_000L && player().positionMs == 60_000L }
        setSlider(1, 0.3f)
        waitUntil { player().volume == 0.3f }
        // A new SessionStore reads the stored volume, proving it was saved and not only applied.
        waitUntil { runBlocking { SessionStore(app()).volume.first() } == 0.3f }
    }

    @Test
    fun queuePlaysRemovesMovesAndFollowsTheTrackMenu() {
        play("Three")
        // Uploaded after launch, so it appears only after a refresh.
        upload("Band - Four.wav")
        compose.onNodeWithText("Обновить").performClick()
        waitFor("Four")
        trackMenu("Four", "В очередь")
        // The queued track goes right after the current one, Three.
        waitUntil { queueTitles() == listOf("Three", "Four", "Two", "One") }

        compose.onNodeWithContentDescription("Открыть плеер").performClick()
        // The queue button shows the queue's length, 4.
        compose.onNodeWithText("Очередь 4").performClick()
        // The play control stays on screen while the queue is open.
        compose.onNodeWithContentDescription("Пауза/плей").assertIsDisplayed()
        toggle("Пауза/плей", playing = false)
        compose.onNodeWithContentDescription("Вперёд").performClick()
        waitUntil { player().current?.title == "Four" }
        compose.onNodeWithContentDescription("Назад").performClick()
        waitUntil { player().current?.title == "Three" }
        // Taps the queue row for One, matched by its title and its position 4.
        compose.onNode(hasText("One") and hasText("4")).performClick()
        waitUntil { player().current?.title == "One" }
        // Removes the third row, Two, leaving One as the current track.
        compose.onAllNodesWithContentDescription("Убрать")[2].performClick()
        waitUntil { queueTitles() == listOf("Three", "Four", "One") }

        val handles = compose.onAllNodesWithContentDescription("Перетащить", useUnmergedTree = true)
        // The spacing between rows; dragging the first handle down one step moves that row down
        // one place.
        val step = handles[1].fetchSemanticsNode().positionInRoot.y - handles[0].fetchSemanticsNode().positionInRoot.y
        handles[0].performTouchInput {
            down(center)
            // Ten moves of a tenth of a step each, 20 ms apart, make the drag gradual.
            repeat(10) { moveBy(Offset(0f, step / 10), delayMillis = 20) }
            up()
        }
        // Three and Four swap places.
        waitUntil { queueTitles() == listOf("Four", "Three", "One") }

        compose.onNodeWithContentDescription("Свернуть").performClick()
        trackMenu("Four", "Удалить из библиотеки")
        compose.onNodeWithText("Удалить").performClick()
        // Deleting a track from the library also removes it from the queue, and playback stays on
        // One.
        waitUntil { queueTitles() == listOf("Three", "One") }
        assertEquals("One", player().current?.title)
    }
}

/*
 * Exercises the repository against MusicServer.url: registering, the me session check, a rejected
 * and then an accepted login, and uploading two audio files that are read back from the first
 * library page.
 */
package su.tordatix.sanchosmusic.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import su.tordatix.sanchosmusic.AudioFiles
import su.tordatix.sanchosmusic.MusicServer
import su.tordatix.sanchosmusic.TordatixMusicApp

@RunWith(RobolectricTestRunner::class)
class MusicRepositoryTest {
    private val repo = ApplicationProvider.getApplicationContext<TordatixMusicApp>().container.musicRepository

    @Test
    fun registerSignInAndListUploadedTracks() = runBlocking {
        repo.saveBaseUrl(MusicServer.url)
        val name = MusicServer.newUserName()

        assertEquals(name, repo.register(name, "secret").username)
        assertEquals(name, repo.me().username)
        // runCatching keeps the failed login from ending the test, so its HTTP status code can be
        // checked.
        val wrong = runCatching { repo.login(name, "wrong") }.exceptionOrNull()
        assertEquals(401, (wrong as HttpException).code())
        assertEquals(name, repo.login(name, "secret").username)

        val result = repo.uploadUris(listOf(AudioFiles.uri("Band - One.wav"), AudioFiles.uri("Band - Two.wav")))
        assertEquals(2, result.count)
        val page = repo.library(skip = 0, limit = 30)
        // The expected titles put the second upload first, and each title and artist match the
        // parts of its file name around the dash.
        assertEquals(listOf("Two", "One"), page.items!!.map { it.title })
        assertEquals(listOf("Band", "Band"), page.items!!.map { it.artist })
    }
}

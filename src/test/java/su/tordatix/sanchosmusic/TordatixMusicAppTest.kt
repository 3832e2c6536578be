/*
 * Checks under Robolectric that the app object builds a container with a music repository, and
 * that the default uncaught-exception handler saves the crash text in the crash_report preferences
 * under last_crash.
 */
package su.tordatix.sanchosmusic

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TordatixMusicAppTest {
    @Test
    fun startBuildsTheContainerAndKeepsTheLastCrash() {
        val app = ApplicationProvider.getApplicationContext<TordatixMusicApp>()
        assertNotNull(app.container.musicRepository)

        // The handler is called directly rather than by throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom in test"))

        val crash = app.getSharedPreferences("crash_report", Context.MODE_PRIVATE).getString("last_crash", null)
        assertTrue(crash.orEmpty().contains("IllegalStateException: boom in test"))
    }
}

/*
 * Builds the shared dependency container when the process starts. It also installs a crash handler
 * that logs the stack trace and stores it before passing the crash on.
 */
package su.tordatix.sanchosmusic

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import su.tordatix.sanchosmusic.data.AppContainer

class TordatixMusicApp : Application() {
    /**
     * Assigned once in onCreate; reading it before then throws because it is lateinit.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)

        // The earlier handler is captured before being replaced, so the new handler can hand the
        // crash on to it afterwards.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                throwable.printStackTrace(pw)
                val stackTrace = sw.toString()
                Log.e("TordatixMusicApp", "CRASH DETECTED: $stackTrace")
                // commit() writes synchronously, before the default handler runs
                val prefs = getSharedPreferences("crash_report", Context.MODE_PRIVATE)
                prefs.edit().putString("last_crash", stackTrace).commit()
            } catch (e: Exception) {
                Log.e("TordatixMusicApp", "Failed to save crash log", e)
            }
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}

/*
 * Creates one instance of each data and player dependency and shares the session store with both
 * the repository and the player connection.
 */
package su.tordatix.sanchosmusic.data

import android.content.Context
import su.tordatix.sanchosmusic.player.PlayerConnection

class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val sessionStore = SessionStore(appContext)
    val networkModule = NetworkModule()
    val musicRepository = MusicRepository(appContext, sessionStore, networkModule)
    val playerConnection = PlayerConnection(appContext, sessionStore)
}

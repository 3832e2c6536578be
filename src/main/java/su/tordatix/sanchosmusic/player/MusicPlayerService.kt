/*
 * Runs the playback service that hosts a single ExoPlayer inside a MediaSession, which controllers
 * such as PlayerConnection bind to. The player and session are built together in onCreate and
 * released together in onDestroy. Media is fetched through the app's shared OkHttp client.
 */
package su.tordatix.sanchosmusic.player

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import su.tordatix.sanchosmusic.TordatixMusicApp

class MusicPlayerService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val app = application as TordatixMusicApp
        // Stream requests use the shared OkHttp client from the app container, obtained with the
        // session store, instead of the default HTTP stack.
        val okHttp = app.container.networkModule.getSharedClient(app.container.sessionStore)
        val dataSourceFactory = OkHttpDataSource.Factory(okHttp)

        // Passing true with the audio attributes lets ExoPlayer handle audio focus. Noisy handling
        // pauses playback when the audio output turns noisy, for example when headphones are
        // unplugged.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(this)
                    .setDataSourceFactory(dataSourceFactory)
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        mediaSession = MediaSession.Builder(this, player).build()
    }

    /**
     * Every controller gets the same session, which is null before onCreate and after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player is released explicitly because releasing the session does not release the
        // player it wraps.
        mediaSession?.let { session ->
            session.player.release()
            session.release()
        }
        mediaSession = null
        super.onDestroy()
    }
}

package su.tordatix.sanchosmusic

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.app.Application
import android.content.Intent
import android.database.MatrixCursor
import android.media.AudioTrack
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import su.tordatix.sanchosmusic.player.MusicPlayerService

/** The music server's stand-in (stubs/music_server.py), started once for the whole test run. */
object MusicServer {
    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/music_server.py", port.toString())
            .redirectErrorStream(true).redirectOutput(File("target/music-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@lazy "http://127.0.0.1:$port/"
            Thread.sleep(100)
        }
        error("the music server stand-in did not start")
    }

    fun newUserName() = "user" + UUID.randomUUID().toString().take(8)

    /** A GET as a browser makes it, without following a redirect: the status, Location and body. */
    fun fetch(url: String): Triple<Int, String?, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val body = runCatching { connection.inputStream.bufferedReader().readText() }.getOrDefault("")
        return Triple(connection.responseCode, connection.getHeaderField("Location"), body)
    }
}

fun app(): TordatixMusicApp = ApplicationProvider.getApplicationContext()

/** Points the app at the stand-in and registers a new user, who is then signed in. */
fun signUp(name: String = MusicServer.newUserName()): String = runBlocking {
    app().container.musicRepository.saveBaseUrl(MusicServer.url)
    app().container.musicRepository.register(name, "secret")
    name
}

/**
 * The system's part on a phone: binding the player service that the app's controller asks for.
 * The app binds while it is created, so the binding is declared first (the test class takes
 * @LazyApplication) and answers with the service's binder once the service, which needs the app,
 * has been created.
 */
class PlayerHost : ExternalResource() {
    private lateinit var service: ServiceController<MusicPlayerService>

    override fun before() {
        var created: MusicPlayerService? = null
        val binder = object : Binder() {
            override fun queryLocalInterface(descriptor: String) =
                created?.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))?.queryLocalInterface(descriptor)
        }
        shadowOf(Application()).setComponentNameAndServiceForBindService(
            ComponentName("su.tordatix.sanchosmusic", MusicPlayerService::class.java.name), binder,
        )
        service = Robolectric.buildService(MusicPlayerService::class.java)
        created = service.get()
        service.create()
    }

    override fun after() {
        service.destroy()
    }
}

/** Audio files as the system's picker hands them on: content URIs with a display name. */
class AudioFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "audio/wav"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "su.tordatix.sanchosmusic.test.files"
        private val dir = File("target/audio-files").apply { mkdirs() }

        /** Writes a silent 8 kHz mono WAV of the given length and returns its content URI. */
        fun uri(name: String, seconds: Int = 3): Uri {
            Robolectric.setupContentProvider(AudioFiles::class.java, AUTHORITY)
            val samples = 8000 * seconds
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(36 + samples); put("WAVEfmt ".toByteArray())
                putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
                put("data".toByteArray()); putInt(samples)
            }
            File(dir, name).writeBytes(header.array() + ByteArray(samples) { 128.toByte() })
            return Uri.parse("content://$AUTHORITY/${Uri.encode(name)}")
        }
    }
}

/**
 * A phone's audio output plays at the pace of its clock; Robolectric's takes all sound at once.
 * This one plays no further than the clock has run since play() (tests take it with @Config).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var lastTick = 0L

    @Implementation
    override fun play() {
        super.play()
        lastTick = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedFrames += (now - lastTick) * track.sampleRate / 1000
        lastTick = now
        playedFrames = minOf(playedFrames, super.getPlaybackHeadPosition().toLong())
        return playedFrames.toInt()
    }
}

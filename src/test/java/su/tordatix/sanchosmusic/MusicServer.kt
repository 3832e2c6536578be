package su.tordatix.sanchosmusic

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Robolectric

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

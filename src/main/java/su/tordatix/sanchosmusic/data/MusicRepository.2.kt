package su.tordatix.sanchosmusic.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Returns null when the provider has no row for the URI or the query itself yields no cursor.
 */
private fun ContentResolver.fileName(uri: Uri): String? {
  return query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
    if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
  }
}

private fun ContentResolver.asRequestBody(uri: Uri): RequestBody {
  // Falls back to a generic audio type when the resolver reports no type or an unparsable one.
  val mime = getType(uri)?.toMediaTypeOrNull() ?: "audio/*".toMediaTypeOrNull()
  return object : RequestBody() {
    override fun contentType() = mime

    // The stream is opened on every write, so a retried upload rereads the file from the start.
    override fun writeTo(sink: BufferedSink) {
      openInputStream(uri)?.use { input ->
        sink.writeAll(input.source())
      } ?: throw IllegalStateException("Unable to open file: $uri")
    }
  }
}

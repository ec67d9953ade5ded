/*
 * Posts segment bytes to a URL as application/octet-stream and counts uploaded bytes.
 */
package app.p2p

import p2p.P2PManager

import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val MEDIA_OCTET_STREAM = "application/octet-stream"

suspend fun P2PManager.uploadSegment(segmentUrl: String, data: ByteArray, counter: AtomicLong) {
    val request = Request.Builder()
        .url(segmentUrl)
        .post(data.toRequestBody(MEDIA_OCTET_STREAM.toMediaType()))
        .build()
    // The call runs synchronously and use closes the response; only a successful response adds
    // data.size to counter, and exceptions reach the caller.
    httpClientLazy.value.newCall(request).execute().use { resp ->
        if (resp.isSuccessful) {
            counter.addAndGet(data.size.toLong())
        }
    }
}

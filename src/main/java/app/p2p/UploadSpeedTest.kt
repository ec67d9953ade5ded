/*
 * Measures upload throughput by launching two concurrent SegmentUploader coroutines that share one
 * random payload and one AtomicLong byte counter, then turns the bytes and elapsed time into
 * megabits per second. A positive result is stored on P2PManager with the network tag and
 * timestamp, and the published state gets a new required speed. The finally block clears
 * networkCheckRunning whether the test succeeds, uploads nothing or throws.
 */
package app.p2p

import p2p.P2PManager

import android.util.Log
import java.util.Random
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class UploadSpeedTest(
    private val peerId: String,
    private val uploadTag: String,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // 3 MiB of random filler sent by each upload worker
            val payload = ByteArray(3145728)
            Random().nextBytes(payload)
            val baseUrl = P2PManager.currentTrackerUrl() + SocketEvents.UPLOAD_TEST_PATH + 
                "?peer=" + peerId + if (P2PManager.processId >= 0) "&p=" + P2PManager.processId else ""
            val requestsAtStart = P2PManager.requestCounter.get()
            val startNanos = System.nanoTime()
            val uploadedBytes = AtomicLong()
            val workers = (1..2).map {
                scope.launch { P2PManager.uploadSegment(baseUrl, payload, uploadedBytes) }
            }
            // Timing covers both workers, since the clock is read only after each has finished.
            workers.joinAll()
            val seconds = (System.nanoTime() - startNanos) / 1E9
            if (uploadedBytes.get() > 0 && seconds > 0.0) {
                val extraRequests = P2PManager.requestCounter.get() - requestsAtStart
                // A negative counter difference counts as zero; e.g. 6,291,456 bytes in 2.0 s with
                // no extra requests gives 6,291,456 * 8 / 2.0 / 1E6 ≈ 25.2 Mb/s.
                P2PManager.uploadMbps = (uploadedBytes.get() + (if (extraRequests < 0) 0L else extraRequests)) * 8 / seconds / 1E6
                P2PManager.lastNetwork = uploadTag
                P2PManager.lastNetCheck = System.currentTimeMillis()
                P2PManager.stateFlow.update { it.copy(requiredSpeed = P2PManager.getRequiredSpeed()) }
                Log.i("P2PManager", String.format("Subida medida: %.1f Mb/s, se reparte hasta %.1f", P2PManager.uploadMbps, P2PManager.getRequiredSpeed()))
            }
        } catch (ex: Exception) {
            Log.w("P2PManager", "No se pudo medir la subida: ${ex.message}")
        } finally {
            P2PManager.networkCheckRunning = false
        }
    }
}

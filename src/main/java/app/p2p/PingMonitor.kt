/*
 * Every 4 s, when enabledCheck allows, times a GET to the supplied URL and feeds successful
 * round-trip times into the shared TimingState under its lock. It keeps the minimum RTT of the
 * last ten minutes in endTime and the median of the last three in startTime, and adjusts
 * stats.speed from their gap once three samples exist.
 */
package app.p2p

import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import okhttp3.Request

class PingMonitor(
    private val enabledCheck: () -> Boolean,
    private val stats: TimingState,
    private val httpClient: OkHttpClient,
    private val urlSupplier: () -> String
) {
    suspend fun run(coroutineScope: CoroutineScope) {
        while (coroutineScope.isActive) {
            delay(4000L)
            if (enabledCheck()) {
                val startNanos = System.nanoTime()
                // Non-success responses and any thrown error count as failure and leave stats
                // untouched.
                val ok = try {
                    val response = httpClient.newCall(
                        Request.Builder().url(urlSupplier()).get().build()
                    ).execute()
                    val successful = response.isSuccessful
                    response.close()
                    successful
                } catch (ex: Throwable) {
                    false
                }
                if (ok) {
                    val now = System.currentTimeMillis()
                    val rttMs = (System.nanoTime() - startNanos) / 1000000
                    synchronized(stats) {
                        // Minimum RTT over the last 10 minutes
                        stats.queueA.addLast(Pair(now, rttMs))
                        // The queue can't be empty here because a sample was just added, so
                        // first() is safe from throwing.
                        while (now - stats.queueA.first().first > 600000L) stats.queueA.removeFirst()
                        stats.endTime = stats.queueA.minOf { it.second }
                        // Median of the last 3 samples
                        stats.queueB.addLast(rttMs)
                        while (stats.queueB.size > 3) stats.queueB.removeFirst()
                        // With one to three samples, index size/2 picks the middle of the sorted
                        // list; with two it picks the larger.
                        stats.startTime = stats.queueB.sorted()[stats.queueB.size / 2]
                        if (stats.queueB.size >= 3) {
                            val bloated = (stats.startTime - stats.endTime) > 100L
                            val fast = (stats.startTime - stats.endTime) < 40L
                            // E.g. speed 1.0, median 180 ms, minimum 60 ms: the gap of 120 exceeds
                            // 100, so speed drops to 0.7; repeated cuts stop at 0.25, while gaps
                            // under 40 add 0.05 up to 1.0.
                            stats.speed = when {
                                bloated -> max(0.25, stats.speed * 0.7)
                                fast -> min(1.0, stats.speed + 0.05)
                                else -> stats.speed
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Awaits the segment job but throws TimeoutCancellationException after 12 s.
 */
package app.p2p

import kotlinx.coroutines.withTimeout

class TimedSegmentFetch(private val index: Int) {
    suspend fun run() = withTimeout(12000L) { SegmentFetcher2(index).run() }
}

/*
 * Awaits the segment job, giving null after 12 s.
 */
package app.p2p

import kotlinx.coroutines.withTimeoutOrNull

class TimedSegmentFetch(private val index: Int) {
    suspend fun run() = withTimeoutOrNull(12000L) { SegmentJobAwait(index).run() }
}

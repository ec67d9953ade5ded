/*
 * Awaits the P2PManager job for this segment index and returns its result.
 */
package app.p2p

import p2p.P2PManager

class SegmentJobAwait(private val index: Int) {
    suspend fun run() = P2PManager.ensureSegmentJob(index).await()
}

/*
 * Runs fetchSegment and always clears this index's job entry, even on exceptions.
 */
package app.p2p

import p2p.P2PManager

suspend fun P2PManager.loadSegment(index: Int): ByteArray? {
    return try {
        fetchSegment(index)
    } finally {
        segmentJobs.remove(index)
    }
}

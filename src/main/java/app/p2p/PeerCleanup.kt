/*
 * Fetches the given piece ranges through fetchRanges, then frees each piece's claim, but only
 * where the "lb" owner still holds it.
 */
package app.p2p

import p2p.P2PManager.fetchRanges
import java.util.concurrent.ConcurrentHashMap

class PeerCleanup(
    private val spec: SegmentMeta,
    private val verifier: PieceBuffer,
    private val indices: ArrayList<Int>,
    private val pendingByPiece: ConcurrentHashMap<Int, String>
) {
    suspend fun run() {
        try {
            fetchRanges(spec, verifier, indices)
        } finally {
            for (p in indices) pendingByPiece.remove(p, "lb")
        }
    }
}

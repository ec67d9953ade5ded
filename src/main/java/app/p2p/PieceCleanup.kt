/*
 * Runs one peer fetch for a piece, counts a race win when the fetch succeeds, and always releases
 * the peer's bookkeeping afterwards.
 */
package app.p2p

import p2p.P2PManager
import java.util.concurrent.ConcurrentHashMap

class PieceCleanup(
    private val store: WebRtcEngine,
    private val entry: PeerInfo,
    private val spec: SegmentMeta,
    private val verifier: PieceBuffer,
    private val index: Int,
    private val pendingByPiece: ConcurrentHashMap<Int, String>,
    private val countsByPeer: ConcurrentHashMap<String, Int>
) {
    suspend fun run() {
        try {
            if (P2PManager.fetchFromPeer(store, entry, spec, verifier, index)) { P2PManager.stats.raceWins++ }
        } finally {
            // The two-argument remove drops the claim only if this peer still holds it.
            pendingByPiece.remove(index, entry.id)
            countsByPeer.merge(entry.id, -1) { a, b -> maxOf(0, a + b) }
        }
    }
}

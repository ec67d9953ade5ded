/*
 * Requests one block from a single peer and records the timing and the outcome. On a size or hash
 * mismatch it vetoes the peer. Otherwise it splits the block into pieces and stores them. The
 * finally block releases the peer's in-flight slot and its piece claims whatever happens.
 */
package app.p2p

import p2p.P2PManager
import p2p.P2PManager.instance
import p2p.P2PManager.rtcEngine
import p2p.P2PManager.stats
import p2p.P2PManager.hashOf
import java.util.concurrent.ConcurrentHashMap

class PieceFetcher(
    private val store: WebRtcEngine,
    private val entry: PeerInfo,
    private val index: Int,
    private val spec: SegmentMeta,
    private val verifier: PieceBuffer,
    private val indices: List<Int>,
    private val inFlight: ConcurrentHashMap<String, Int>,
    private val pendingByPiece: ConcurrentHashMap<Int, String>
) {
    private var startMs: Long = 0

    suspend fun run() {
        try {
            startMs = System.currentTimeMillis()
            val bs = store.requestBlock(entry.id, index)
            // A null block is recorded as a failure with 0 bytes.
            instance.recordPeerResult(entry.id, System.currentTimeMillis() - startMs, bs?.size ?: 0, bs != null)
            if (bs != null) {
                if (bs.size != spec.expectedLen || hashOf(bs) != spec.expectedHash) {
                    // Wrong size or hash: count it and veto the peer
                    stats.shaBad++
                    instance.vetoPeer(index, entry.id)
                } else {
                    instance.recordPeerBytes(entry, bs.size)
                    // Store each verified piece; when sharing, announce it to peers
                    for (p in spec.pieceList.indices) {
                        // Piece p starts at p*pieceLen and runs for pieceSize(p) bytes. With a
                        // pieceLen of 16384, piece 2 starts at byte 32768.
                        val pbs = bs.copyOfRange(p * spec.pieceLen, p * spec.pieceLen + spec.pieceSize(p))
                        if (verifier.storePiece(p, pbs) && instance.isWifiOrCable()) {
                            rtcEngine?.broadcastPiece(index, p)
                        }
                    }
                }
            }
        } finally {
            indices.forEach { pendingByPiece.remove(it, entry.id) }
            inFlight.remove(entry.id)
        }
    }
}

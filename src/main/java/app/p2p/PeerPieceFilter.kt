/*
 * Tells whether a peer may be asked for one piece of a segment: it speaks the piece protocol
 * (version 2 or later), holds the segment or that piece, was not asked for the same piece twice
 * and has fewer than MAX_PEER_LOAD pieces in flight.
 */
package app.p2p

import java.util.concurrent.ConcurrentHashMap

private const val MAX_PAIR_TRIES = 2
private const val MAX_PEER_LOAD = 4

class PeerPieceFilter(
    private val engine: WebRtcEngine,
    private val index: Int,
    private val usedPairs: Map<String, Int>,
    private val peerLoad: ConcurrentHashMap<String, Int>
) : (PeerInfo, Int) -> Boolean {
    override fun invoke(peer: PeerInfo, piece: Int): Boolean =
        (engine.pendingAcks[peer.peerId] ?: 1) >= 2 &&
            (index in peer.segments || peer.partialPieces[index]?.contains(piece) == true) &&
            (usedPairs["${peer.peerId}:$piece"] ?: 0) < MAX_PAIR_TRIES &&
            (peerLoad[peer.peerId] ?: 0) < MAX_PEER_LOAD
}

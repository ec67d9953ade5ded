/*
 * Runs one peer page fetch, then releases this page's entries in the shared index and key maps,
 * even if the fetch throws.
 */
package app.p2p

import p2p.P2PManager

import java.util.concurrent.ConcurrentHashMap

class PageLoadTask(
    private val loader: WebRtcEngine,
    private val request: PeerInfo,
    private val source: PageSource,
    private val callback: PieceBuffer,
    private val pageIndex: Int,
    private val keyByIndex: ConcurrentHashMap<Int, String>,
    private val pendingByIndex: ConcurrentHashMap<Int, Long>,
    private val refCounts: ConcurrentHashMap<String, Int>
) {
    suspend fun run() {
        val key = request.peerId
        try {
            P2PManager.fetchFromPeer(loader, request, source, callback, pageIndex)
        } finally {
            // Release this page's bookkeeping whether or not the fetch succeeded
            keyByIndex.remove(pageIndex, key)
            pendingByIndex.remove(pageIndex)
            // Decrements the count; a zero count stays in the map.
            refCounts.merge(key, -1) { count, delta -> count + delta }
        }
    }
}

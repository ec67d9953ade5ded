/*
 * Runs one peer page fetch, then releases this page's entries in the shared index and key maps,
 * even if the fetch throws.
 */
package app.p2p

import kotlinx.coroutines.Deferred
import java.util.concurrent.ConcurrentHashMap

class PageLoadTask(
    private val loader: PageLoader,
    private val request: PageRequest,
    private val source: PageSource,
    private val callback: PageCallback,
    private val pageIndex: Int,
    private val keyByIndex: ConcurrentHashMap<Int, String>,
    private val pendingByIndex: ConcurrentHashMap<Int, Deferred<Boolean>>,
    private val refCounts: ConcurrentHashMap<String, Int>
) {
    suspend fun run() {
        val key = request.key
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

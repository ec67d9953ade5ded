/*
 * While a backup tracker (index not 0) is in use, probes the first tracker's health path every 30
 * s and switches back to tracker 0 after two successes in a row.
 */
package app.p2p

import p2p.P2PManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Request

class MainServerWatchdog() : suspend (CoroutineScope) -> Unit {
    /** The coroutine-body form SocketEventListener launches: arity and completion are unused. */
    constructor(arity: Int, completion: Any?) : this()

    override suspend fun invoke(scope: CoroutineScope) = run(scope)

    suspend fun run(coroutineScope: CoroutineScope) {
        // Consecutive successful health checks of the main tracker
        var successStreak = 0
        // trackerIndex is rechecked each pass, so a switch made elsewhere ends the loop.
        while (coroutineScope.isActive && P2PManager.trackerIndex != 0) {
            delay(30000L)
            // An empty tracker list ends the watchdog.
            val mainUrl = P2PManager.trackers.firstOrNull() ?: return
            val isOk = try {
                val response = P2PManager.segmentClientLazy.value.newCall(
                    Request.Builder().url(mainUrl + SocketEvents.HEALTH_PATH).build()
                ).execute()
                val successful = response.isSuccessful
                response.close()
                successful
            } catch (ex: Throwable) {
                false
            }
            // Any failure resets the streak, so alternating success and failure never switches.
            successStreak = if (isOk) successStreak + 1 else 0
            if (successStreak >= 2) {
                P2PManager.switchTracker(0, "el principal volvió")
                return
            }
        }
    }
}

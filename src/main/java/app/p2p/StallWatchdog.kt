/*
 * Once a second, checks the current channel and acts only while it is in P2P mode and P2P has not
 * failed. It blocks P2P when no first image arrives within 30 s. Otherwise it switches on the LB
 * fallback.
 */
package app.p2p

import p2p.P2PManager.channelId
import p2p.P2PManager.p2pFailed
import p2p.P2PManager.channelStates
import p2p.P2PManager.unusedWaitMs
import p2p.P2PManager.stats
import p2p.P2PManager.blockP2pForChannel
import p2p.P2PManager.lastRetryTime
import p2p.P2PManager.lbFallbackActive
import p2p.P2PManager.recordCut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Stall watchdog: checks every second whether P2P playback on the current channel has stalled. */
object StallWatchdog {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(1000)
            val ch = channelId
            if (ch != null && !p2pFailed && channelStates[ch] == ChannelMode.P2P) {
                val nowTime = System.currentTimeMillis()
                // No image within 30 s on P2P → block P2P for this channel.
                val start = unusedWaitMs
                if (stats.firstImageMs < 0 && start > 0 && nowTime - start > 30000) {
                    blockP2pForChannel("sin imagen en 30 s")
                    // continue skips the fallback check on the pass that blocked P2P.
                    continue
                }
                val last = lastRetryTime
                // More than 12 s since lastRetryTime → activate the LB fallback once.
                if (last > 0 && !lbFallbackActive && nowTime - last > 12000) {
                    lbFallbackActive = true
                    recordCut(nowTime)
                }

            }
        }
    }
}

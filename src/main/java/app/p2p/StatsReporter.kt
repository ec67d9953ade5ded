/*
 * Builds one flat JSON snapshot of counters, byte totals, peer counts and timing values on each
 * pass of a suspend loop and emits it under statsEvent. The shared state is read fresh on every
 * pass. The wait comes before any check, so the earliest report arrives 30 s after run starts.
 */
package app.p2p

import io.socket.client.Socket
import p2p.P2PManager.socket
import p2p.P2PManager.instance
import p2p.P2PManager.channelId
import p2p.P2PManager.channelStates
import p2p.P2PManager.stats
import p2p.P2PManager.rtcEngine
import p2p.P2PManager.activePeers
import p2p.P2PManager.round1
import p2p.P2PManager.permissionMarker
import p2p.P2PManager.bandwidth
import p2p.P2PManager.peerInfoById
import p2p.P2PManager.lbDurations
import p2p.P2PManager.lbMbps
import p2p.P2PManager.p2pFailed
import p2p.P2PManager.stopReason
import p2p.P2PManager.safeModeUntil
import p2p.P2PManager.lastPollTime
import p2p.P2PManager.lbDeadline
import p2p.P2PManager.statsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

/** Sends stats to the backend every 30 s while the socket is connected and the channel is in P2P mode. */
object StatsReporter {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(30000)
            val socket = socket
            // continue skips only this pass and keeps the loop alive, so a reconnected socket is
            // used on the next tick.
            if (socket == null || !socket.connected()) continue
            val self = instance
            val ch = channelId ?: continue
            if (channelStates[ch] != ChannelMode.P2P) continue
            val stats = stats
            val rtc = rtcEngine
            // The peers are copied into a list so that peers, peersTurn and peersMismoOperador all
            // count the same set, even if activePeers changes while the payload is built.
            val peers = activePeers.toList()

            val payload = JSONObject().apply {
                put("tipo", "app")
                put("version", self.appPlatform)
                put("red", self.networkType())
                put("comparte", if (self.isWifiOrCable()) 1 else 0)
                put("subidaMbps", round1(self.uploadMbps))
                put("topeMbps", round1(self.getRequiredSpeed()))
                put("obtenidos", stats.obtained)
                put("aTiempo", stats.onTime)
                put("tarde", stats.late)
                put("perdidos", stats.lost)
                put("shaMal", stats.shaBad)
                put("deSemilla", stats.fromSeed)
                put("deAyudante", stats.fromHelper)
                put("deLb", stats.fromLb)
                put("mbLb", round1(stats.lbBytes / 1_000_000.0))
                put("rescNegados", stats.refused)
                put("deOrigen", stats.fromOrigin)
                put("mbOrigen", round1(stats.originBytes / 1_000_000.0))
                put("origenMal", stats.originBad)
                put("origen", if (self.getActiveOrigin() != null) 1 else 0)
                val canalUrl = self.resolveStreamUrl(ch)
                // permiso is 1 only when the channel resolves to a URL and the check against
                // permissionMarker returns true. A null URL gives 0 without making the call.
                put("permiso", if (canalUrl != null && permissionMarker.contains(canalUrl)) 1 else 0)
                put("permisoMal", stats.permissionBad)
                put("mbP2p", round1(stats.p2pBytes / 1_000_000.0))
                put("mbTurn", round1(stats.turnBytes / 1_000_000.0))
                put("servidos", stats.served)
                put("mbServidos", round1(stats.servedBytes / 1_000_000.0))
                val bandwidth = bandwidth
                put("factorSubida", round1(bandwidth.speed))
                put("rttMs", bandwidth.startTime)
                put("peers", peers.size)
                put("peersTurn", peers.count { rtc?.pendingSeqs?.get(it) == "turn" })
                // Peers missing from peerInfoById, or with a null network, default to 4 and so
                // fail the <= 3 test.
                put("peersMismoOperador", peers.count { (peerInfoById[it]?.network ?: 4) <= 3 })
                put("pedidos", stats.requests)
                put("fallos", stats.failures)
                // This is an integer mean, and the requests > 0 guard avoids dividing by zero. For
                // example, 900 ms over 4 requests reports 225.
                put("esperaMediaMs", if (stats.requests > 0) stats.waitSumMs / stats.requests else 0L)
                put("esperaMaxMs", stats.waitMaxMs)
                put("primeraImagenMs", stats.firstImageMs)
                put("cortes", stats.cuts)
                put("sCortes", stats.cutMs / 1000L)
                put("fuente", if (self.isUsingOrigin()) 1 else 0)
                // Reads the first duration under the list's own lock and falls back to 0 when the
                // list is empty.
                put("lbMs", synchronized(lbDurations) { lbDurations.firstOrNull() ?: 0L })
                put("lbMbps", round1(lbMbps))
                put("soloLb", if (p2pFailed) 1 else 0)
                if (p2pFailed) put("sinP2p", stopReason)
                put("seguro", if (System.currentTimeMillis() < safeModeUntil) 1 else 0)
                put("carreras", stats.races)
                put("carrerasGan", stats.raceWins)
                put("pausados", stats.paused)
                put(
                    "bufer",
                    if (System.currentTimeMillis() - lastPollTime < 3000) lbDeadline / 1000L else -1L,
                )
                put("caidas", round1(CrashTracker.recentWeight))
            }
            socket.emit(statsEvent, payload)
        }
    }
}

/*
 * While the scope is active, sleeps pollJob milliseconds and, only with a connected socket, runs
 * one status round. It emits held segments with extra status fields, requests a new origin or TURN
 * credentials when expiry is near, refreshes the published Wi-Fi and required-speed state, stamps
 * the stored open-session entry, then calls onStatusTick. Every step reads and writes P2PManager's
 * shared fields.
 */
package app.p2p

import p2p.P2PManager

import io.socket.client.Ack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

class StatusReporter {
    suspend fun run(coroutineScope: CoroutineScope) {
        while (coroutineScope.isActive) {
            val pollInterval = P2PManager.pollJob
            delay(pollInterval)
            val isConnected = P2PManager.socket?.connected() == true
            if (isConnected) {
                P2PManager.socket?.let { socket ->
                    socket.emit(SocketEvents.PEER_STATUS, JSONObject().also { data ->
                        val segmentsArray = JSONArray(P2PManager.getSegmentsHeld())
                        data.put("segments", segmentsArray)
                        P2PManager.addStatusFields(data)
                    })
                }
                // Ask for a fresh origin shortly before the current one expires, at most every 30 s
                P2PManager.originSource?.let { origin ->
                    val now = System.currentTimeMillis()
                    // now is divided to seconds before subtracting, so expiresAt is compared in
                    // seconds; e.g. 250 s left passes the 300 s limit.
                    val ttlSeconds = origin.expiresAt - now / 1000
                    if (ttlSeconds <= 300L && (now - P2PManager.lastSwitchTime) >= 30000L) {
                        // Stored before emitting, so ticks within the next 30 s skip the request.
                        P2PManager.lastSwitchTime = now
                        P2PManager.socket?.emit(SocketEvents.ORIGIN_REFRESH, arrayOf<Any>(JSONObject()), PeerJoinAck(1, origin))
                    }
                }
                // Renew TURN credentials when less than 2 hours remain
                val nowSeconds = System.currentTimeMillis() / 1000
                val turn = IceServers.cachedIceServer
                // E.g. credentials expiring in 5,000 s are under 7,200 and trigger a renewal on
                // every tick until replaced.
                if (turn != null && turn.expiresAt - nowSeconds < 7200L) {
                    P2PManager.socket?.emit(SocketEvents.TURN_REFRESH, arrayOf<Any>(JSONObject()), Ack { a -> IceServers.parseTurnServer(a.firstOrNull() as? JSONObject)?.let { IceServers.cachedIceServer = it } })
                }
                // Required speed is published as 0 until an upload measurement has been made.
                P2PManager.stateFlow.update { it.copy(onWifi = P2PManager.isWifiOrCable(), requiredSpeed = if (P2PManager.uploadMbps > 0.0) P2PManager.getRequiredSpeed() else 0.0) }
                if (!P2PManager.sessionClosed) {
                    // Only the current channel, and only when it is routed over P2P, gets its
                    // entry stamped.
                    P2PManager.channelId?.takeIf { channelId -> P2PManager.channelStates[channelId] == ChannelRoute.P2P }?.let {
                        CrashTracker.prefs?.let { prefs ->
                            prefs.getString("abierto", null)?.let { entry ->
                                val fields = entry.split('|').toMutableList()
                                // The entry is pipe-separated; its third field becomes the current
                                // time in milliseconds, and entries with fewer than four fields
                                // stay unchanged.
                                if (fields.size >= 4) {
                                    fields[2] = System.currentTimeMillis().toString()
                                    prefs.edit().putString("abierto", fields.joinToString("|")).apply()
                                }
                            }
                        }
                    }
                }
                P2PManager.onStatusTick()
            }
        }
    }
}

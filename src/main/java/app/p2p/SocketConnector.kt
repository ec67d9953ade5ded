/*
 * Waits 20 s, then asks the current P2PManager socket, if any, to connect.
 */
package app.p2p

import p2p.P2PManager

import kotlinx.coroutines.delay

class SocketConnector {
    suspend fun run() {
        delay(20000L)
        P2PManager.socket?.connect()
    }
}

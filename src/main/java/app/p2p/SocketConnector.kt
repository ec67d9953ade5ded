/*
 * Waits 20 s, then asks the current P2PManager socket, if any, to connect.
 */
package app.p2p

import p2p.P2PManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class SocketConnector() : suspend (CoroutineScope) -> Unit {
    /** The coroutine-body form SocketEventListener launches: arity and completion are unused. */
    constructor(arity: Int, completion: Any?) : this()

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        delay(20000L)
        P2PManager.socket?.connect()
    }
}

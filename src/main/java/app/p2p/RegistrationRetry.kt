/*
 * After 3 s, retries switchChannel for this id if it is still the user and no peer id arrived.
 */
package app.p2p

import p2p.P2PManager

import kotlinx.coroutines.delay

class RegistrationRetry(private val registrationId: String) {
    suspend fun run() {
        delay(3000L)
        if (P2PManager.channelId == registrationId && P2PManager.stateFlow.value.peerId.isEmpty()) {
            P2PManager.channelId = null
            P2PManager.switchChannel(registrationId)
        }
    }
}

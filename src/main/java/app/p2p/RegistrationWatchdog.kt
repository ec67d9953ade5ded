/*
 * Ten seconds after registration, if this id is still the user and no peer id arrived, logs a
 * warning, clears user and calls switchChannel again.
 */
package app.p2p

import p2p.P2PManager

import android.util.Log
import kotlinx.coroutines.delay

class RegistrationWatchdog(private val registrationId: String) {
    suspend fun run() {
        delay(10000L)
        if (P2PManager.user == registrationId && P2PManager.stateFlow.value.peerId.isEmpty()) {
            Log.w("P2PManager", "Sin ack de registro tras 10s — reintentando")
            P2PManager.user = null
            P2PManager.switchChannel(registrationId)
        }
    }
}

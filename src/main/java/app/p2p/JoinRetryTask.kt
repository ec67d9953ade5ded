package app.p2p

import kotlinx.coroutines.CoroutineScope

/** The coroutine body PeerJoinAck schedules after a refused join: RegistrationRetry for the channel. */
class JoinRetryTask(private val channel: String, completion: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = RegistrationRetry(channel).run()
}

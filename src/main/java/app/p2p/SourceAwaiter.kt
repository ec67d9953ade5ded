/*
 * Suspends until the deferred completes, then returns its result or rethrows its failure.
 */
package app.p2p

import kotlinx.coroutines.Deferred

class SourceAwaiter(private val source: Deferred<*>) {
    suspend fun run(): Any? {
        return source.await()
    }
}

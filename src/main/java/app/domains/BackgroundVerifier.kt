/*
 * Verifies the domain pool in the background and saves a fresh pool for the active route. It waits
 * for the pool check and then the origin. It then clears this run's sequence and saves under the
 * router's state lock.
 */
package app.domains

import app.logging.BridgeLogger
import app.util.ResultCallback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class BackgroundVerifier(
    private val router: DomainRouter,
    private val snapshot: DomainSnapshot,
    private val origin: CompletableDeferred<Long>,
    private val verified: CompletableDeferred<*>,
    private val sequence: Long
) {
    suspend operator fun invoke() {
        try {
            val fetcher = router.poolClient!!
            val callback = ResultCallback(1, verified)
            // A null result from the pool check ends the run before waiting on origin or touching
            // router state.
            val fresh = coroutineScope { VerifyPool(snapshot, callback, fetcher).invoke(this) } ?: return
            val originValue = origin.await()
            currentCoroutineContext().ensureActive()
            synchronized(router.stateLock) {
                router.finishVerification(sequence)
                // The pool is saved only if the active route still has this run's origin and the
                // pool holds at least two domains.
                if (router.activeRoute.origin == originValue && fresh.domains().size > 1) {
                    router.store.saveDomainPool(fresh, router.activeRoute.baseUrl)
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it never lands in the verified deferred; other failures
            // are logged only when that deferred was already settled.
            throw error
        } catch (error: Exception) {
            if (!verified.completeExceptionally(error)) {
                BridgeLogger.warn("DomainRouter", "background API verification failed", null)
            }
        }
    }
}

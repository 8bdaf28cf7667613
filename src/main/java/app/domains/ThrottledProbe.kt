/*
 * Decides under the router's probe lock whether the active route needs refreshing for a scanner
 * snapshot. True comes from a differing base URL on another origin, or from a pool refresh run.
 * Refreshes are throttled per generation and exclude the active base URL for a while.
 */
package app.domains

import app.scanner.RouteSnapshot
import app.timing.Budget
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal class ThrottledProbe(
    private val router: DomainRouter,
    private val snapshot: RouteSnapshot,
    private val budget: Budget
) {
    suspend operator fun invoke(): Boolean {
        val intervalNanos = 5_000_000_000L
        return router.probeLock.withLock {
            val generation = router.generation.get()
            val active = router.activeRoute
            // A disabled check, a generation mismatch between router, active generation and
            // snapshot, or a blank active URL means no refresh.
            when {
                !router.enabledCheck() ||
                    router.activeGeneration != generation ||
                    snapshot.version != generation ||
                    active.baseUrl.isBlank() -> false
                // On a different origin, only a differing base URL asks for a refresh; on the same
                // origin, a differing URL returns false.
                snapshot.origin != active.origin -> snapshot.baseUrl() != active.baseUrl()
                snapshot.baseUrl() != active.baseUrl() -> false
                else -> {
                    // On the first refresh attempt in a new generation, the last fetch time and
                    // exclusions are reset so older ones don't throttle it.
                    if (router.throttleGeneration != generation) {
                        router.throttleGeneration = generation
                        router.lastPoolFetch = null
                        router.excludedDomains.clear()
                    }
                    val now = router.bootstrapProvider()
                    val last = router.lastPoolFetch
                    // Allows one pool fetch per five-second interval; a last fetch at 3 s and now
                    // at 7 s leaves a 4 s gap, so false is returned.
                    if (last != null && now - last < intervalNanos) {
                        false
                    } else {
                        router.excludedDomains.entries.removeAll { it.value <= now }
                        // The active URL is excluded for sixty seconds past now, after expired
                        // exclusions are dropped.
                        router.excludedDomains[active.baseUrl()] = now + 60_000_000_000L
                        try {
                            coroutineScope {
                                PoolRefreshRunner(router, PoolRefresh(router, generation, budget), generation).invoke() as Boolean
                            }
                        } catch (error: CancellationException) {
                            currentCoroutineContext().ensureActive()
                            // A cancellation caused by a newer generation or a shutdown counts as "no refresh".
                            if (!router.shuttingDown && generation == router.generation.get()) {
                                throw error
                            }
                            false
                        } finally {
                            // The fetch time is recorded even after failure or cancellation, but
                            // only while the generation is unchanged.
                            synchronized(router.stateLock) {
                                if (generation == router.generation.get()) {
                                    router.lastPoolFetch = router.bootstrapProvider()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

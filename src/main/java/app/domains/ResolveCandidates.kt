/*
 * Tries a host lookup capped by the budget, then a pool fetch whose origins go back through
 * discovery. Without a fetcher, the endpoint is returned unchanged.
 */
package app.domains

import app.timing.Budget
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException

internal class ResolveCandidates(
    private val budget: Budget,
    private val resource: ResolvedEndpoint,
    private val fetcher: HostFetcher?,
    private val router: DomainRouter,
    private val hosts: ArrayList<String>
) {
    suspend operator fun invoke(): ResolvedEndpoint {
        val firstTimeout = 2_000L.coerceAtMost(budget.remaining())
        val resolved = withTimeoutOrNull(firstTimeout) { DelayedHostLookup(fetcher, hosts, router).invoke() }
        if (resolved != null) {
            return resource.copy(baseUrl = resolved)
        }
        if (fetcher == null) {
            return resource
        }
        val remaining = budget.remaining()
        val pool = try {
            // Keeps the lesser of two seconds and a third of the remaining time for the final
            // discovery; with 4500 ms left, the pool gets 3000 ms.
            val poolBudget = budget.limitedTo(remaining - 2_000L.coerceAtMost(remaining / 3L))
            val hints = router.store.loadPoolHints() ?: PoolHints()
            coroutineScope { PoolFetch("resource", fetcher, poolBudget, hints, 0L).invoke() }
        } catch (error: IOException) {
            null
        } ?: return resource
        val origins = ArrayList(pool.origins().map(DomainCandidate::baseUrl))
        // A timed-out final discovery stores null as the base URL, while the pool's snapshot
        // version is kept.
        return resource.copy(
            baseUrl = withTimeoutOrNull(2_000L.coerceAtMost(budget.remaining())) { discoverDomains(origins, fetcher.requestHandler) },
            snapshotVersion = pool.snapshotVersion
        )
    }
}

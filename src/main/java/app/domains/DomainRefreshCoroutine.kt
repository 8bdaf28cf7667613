/*
 * Re-probes a snapshot's api entries and builds a refreshed snapshot from them. invoke starts one
 * pool.isHealthy check per api item in the given scope, awaits them in snapshot order, and
 * publishes a partial snapshot through onUpdate as soon as the first healthy entry appears. The
 * returned snapshot lists every healthy api entry ahead of the unchanged non-api entries, stamped
 * with pool.clock, or is null when none pass.
 */
package app.domains

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class DomainRefreshCoroutine {

    val snapshot: DomainSnapshot

    val onUpdate: (DomainSnapshot) -> Unit

    val pool: DomainPool

    constructor(
        domain: DomainSnapshot,
        dispatchRef: (DomainSnapshot) -> Unit,
        pool: DomainPool,
    ) {
        this.snapshot = domain
        this.onUpdate = dispatchRef
        this.pool = pool
    }

    suspend operator fun invoke(scope: CoroutineScope): DomainSnapshot? {
        // Every non-"api" entry is carried over unchanged.
        val domainsTierSnapshot = mutableListOf<ClientDomainItem>()
        for (d in this.snapshot.domains) {
            if (!d.type.equals("api", ignoreCase = true)) {
                domainsTierSnapshot.add(d)
            }
        }

        // All api entries are probed in parallel; results are consumed in order.
        val probes = this.snapshot.apiItems().map { item ->
            scope.async {
                if (pool.isHealthy(item)) item else null
            }
        }

        val resolved = mutableListOf<ClientDomainItem>()
        for (deferred in probes) {
            // Awaiting in list order means a slow early probe holds back publishing; with items A,
            // B, C where only B and C are healthy, the partial list is [B] and the final is [B,
            // C], each followed by the non-api entries.
            val hit = deferred.await()
            if (hit != null) {
                resolved.add(hit)
                // The first healthy api entry is published right away.
                if (resolved.size == 1) {
                    val partial = this.snapshot.copy(
                        domains = listOf(hit) + domainsTierSnapshot,
                        updatedAtMs = this.pool.clock.invoke(),
                    )
                    this.onUpdate.invoke(partial)
                }
            }
        }

        // When no probe succeeds, onUpdate is never called.
        if (resolved.isEmpty()) {
            return null
        }
        return this.snapshot.copy(
            domains = resolved + domainsTierSnapshot,
            updatedAtMs = this.pool.clock.invoke(),
        )
    }
}

/*
 * Pings every configured host concurrently through HostPinger and returns the non-null snapshots.
 * coroutineScope waits for all of them, and a failure in one cancels the rest.
 */
package app.domains

import app.timing.Budget
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 域名探测结果收集相关逻辑。
 */
internal class ProbeResultCollector(private val pool: DomainPool, private val clock: Budget) {
    suspend fun run(): List<DomainSnapshot> = coroutineScope {
        val deferred = pool.config.hosts.map { host ->
            async { HostPinger(pool, host, clock).run() }
        }
        deferred.awaitAll().filterNotNull()
    }
}

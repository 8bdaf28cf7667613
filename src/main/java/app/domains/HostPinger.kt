/*
 * Fetches one host's snapshot under a timeout equal to the remaining budget, capped at two
 * seconds.
 */
package app.domains

import app.timing.Budget

/**
 * 单主机探测任务。
 */
internal class HostPinger(private val pool: DomainPool, private val host: String, private val clock: Budget) {
    suspend fun run(): DomainSnapshot? {
        val wait = minOf(2_000L, clock.remainingMs())
        return pool.runWithTimeout(wait) {
            HostSnapshotFetcher(pool, host).run()
        }
    }
}

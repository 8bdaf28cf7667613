/*
 * Searches for a working domain in stages and returns the first seed snapshot a host yields. It
 * tries the pool's domains and the endpoint state's origins first, then configured domains, then
 * hosts from remote snapshot lists fetched in parallel. Every probeHost call in a run shares the
 * seen and failed sets, so each normalized host is tried at most once. A success reorders the
 * pool's domains. When tracking is enabled, a background collection is stored in trackingJobRef
 * once the direct candidates have failed.
 */
package app.domains

import app.timing.Budget
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

/**
 * 依次探测候选域名，返回首个成功的快照。
 */
internal class DomainProber(
    private val pool: DomainPool,
    private val endpointState: PoolEndpointState,
    private val trackEnabled: Boolean,
    private val trackingJobRef: Ref.ObjectRef<Deferred<List<DomainSnapshot>?>?>,
    private val scope: CoroutineScope,
    private val timeoutMs: Long,
    private val apiHost: String,
    private val resultRef: Ref.ObjectRef<DomainProbeException?>,
    private val clock: Budget,
) {
    suspend fun run(probeScope: CoroutineScope): DomainSnapshot? {
        // The pool version never goes backwards: with lastUpdatedMs 50 and snapshotVersion 70 it
        // becomes 70, which later gates the remote lists.
        pool.lastUpdatedMs = maxOf(pool.lastUpdatedMs, endpointState.snapshotVersion)
        val candidates = buildList {
            (pool.domains + endpointState.origins).forEach { next ->
                pool.parseRootUrl(next)?.toString()?.trimEnd('/')?.let { add(it) }
            }
        }
        // Duplicates are dropped after normalization, and at most eight are kept, with pool
        // domains ahead of origins.
        pool.domains = candidates.distinct().take(8)
        pool.blockedHosts = pool.blockedHosts + pool.domains
        // These insertion-ordered sets are shared by every probeHost call in this run.
        val seenHosts = linkedSetOf<String>()
        val failedHosts = linkedSetOf<String>()
        (pool.domains + pool.config.domains).forEach { host ->
            probeHost(pool, seenHosts, timeoutMs, apiHost, resultRef, failedHosts, host)?.let { return it }
        }
        if (trackEnabled) {
            // This starts in the outer scope, not probeScope, so it can outlive this run.
            // DomainSelector later cancels or awaits it.
            trackingJobRef.element = scope.async { TrackedProbeCollector(pool, clock).run() }
        }
        // All list fetches start at once but are consumed in config order.
        val snapshotJobs = pool.config.snapshotUrls.map { url ->
            probeScope.async { SnapshotListFetcher(pool, url).run() }
        }
        try {
            for (job in snapshotJobs) {
                val remote = job.await() ?: continue
                coroutineContext.ensureActive()
                // Older lists are skipped and equal versions pass: with lastUpdatedMs 70, a list
                // at 70 is probed and one at 60 is not.
                if (remote.version >= pool.lastUpdatedMs) {
                    pool.lastUpdatedMs = remote.version
                    pool.blockedHosts = pool.blockedHosts + remote.hosts
                    for (host in remote.hosts) {
                        probeHost(pool, seenHosts, timeoutMs, apiHost, resultRef, failedHosts, host)?.let { return it }
                    }
                }
            }
        } finally {
            // This runs on return, exception or cancellation, so no pending list fetch is left
            // running.
            snapshotJobs.forEach { it.cancel() }
        }
        return null
    }

    companion object {
        /**
         * 深入探测单域名。
         */
        private suspend fun probeHost(
            host: DomainPool,
            seenHosts: MutableSet<String>,
            timeoutMs: Long,
            apiHost: String,
            resultRef: Ref.ObjectRef<DomainProbeException?>,
            failedHosts: MutableSet<String>,
            orderedHosts: String,
        ): DomainSnapshot? {
            coroutineContext.ensureActive()
            // 1. 解析 host；已去重则跳过
            val normalized = host.parseRootUrl(orderedHosts)?.toString()?.trimEnd('/') ?: return null
            // A host already tried in this run is skipped, whether it failed or not.
            if (!seenHosts.add(normalized)) return null
            // 2. 带超时拉取种子快照
            val snapshot = try {
                host.runWithTimeout(2_000L) {
                    SeedFetcher(host, normalized, apiHost, timeoutMs).run()
                }
            } catch (error: DomainProbeException) {
                // Only the latest error is kept, and DomainSelector rethrows it if nothing is
                // selected.
                resultRef.element = error
                null
            }
            // 3. 失败则记入失败集合并返回 null
            if (snapshot == null) {
                failedHosts.add(normalized)
                return null
            }
            // 4. 将该域名置顶并更新快照的端点状态
            val filteredHosts = host.domains.filter { it !in failedHosts }
            // The winner moves to the front and failed hosts are removed. With domains a, b, c,
            // failed b and winner c, the result is c, a.
            host.domains = (listOf(normalized) + filteredHosts).distinct().take(8)
            // The returned snapshot carries the pool's current version and reordered domains.
            return snapshot.copy(endpointState = PoolEndpointState(host.lastUpdatedMs, host.domains))
        }
    }
}

/*
 * Runs DomainProber within the remaining budget and falls back to concurrent host snapshots when
 * the probe times out or finds nothing. Tracking is allowed only for the "api" host with an empty
 * province code and configured hosts. In that case part of the budget is held back for the
 * fallback. If the fallback also finds nothing, the last probe error is thrown.
 */
package app.domains

import app.timing.Budget
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 域名探测选择器。
 */
internal class DomainSelector(
    private val apiHost: String,
    private val host: DomainPool,
    private val endpointState: PoolEndpointState,
    private val clock: Budget,
    private val scope: CoroutineScope,
    private val timeoutMs: Long,
) {
    suspend fun run(): DomainSnapshot? {
        val cfg = host.config
        val canTrackFirst = apiHost == "api" && cfg.provinceCode.isEmpty() && cfg.hosts.isNotEmpty()
        val candidateWindow = clock.remainingMs()
        val effectiveWindow = if (canTrackFirst) {
            // Up to two seconds are held back, capped at a third of the window: 9000 leaves 7000,
            // and 3000 leaves 2000.
            candidateWindow - minOf(2_000L, candidateWindow / 3L)
        } else {
            candidateWindow
        }

        val trackingRef = Ref.ObjectRef<Deferred<List<DomainSnapshot>?>?>()
        val failure = Ref.ObjectRef<DomainProbeException?>()
        // A timeout yields null, the same as a probe that found nothing.
        val selected = withTimeoutOrNull(effectiveWindow) {
            DomainProber(host, endpointState, canTrackFirst, trackingRef, scope, timeoutMs, apiHost, failure, clock).run(this)
        }
        if (selected != null) {
            // The background tracking job is no longer needed once a host has succeeded.
            trackingRef.element?.cancel()
            return selected
        }
        if (canTrackFirst) {
            // 优先使用提前启动的探测结果，没有则重新并发探测
            val snapshots = trackingRef.element?.await() ?: ProbeResultCollector(host, clock).run()
            // Each snapshot keeps at most eight resolvable endpoints, and snapshots left with none
            // are dropped. The newest version wins.
            val best = snapshots.mapNotNull { snapshot ->
                snapshot.endpoints
                    .filter { host.resolveEndpoint(it.baseUrl) != null }
                    .take(8)
                    .ifEmpty { null }
                    ?.let { snapshot.copy(endpoints = it) }
            }.maxByOrNull { it.version }
            if (best != null) {
                return best
            }
        }
        failure.element?.let { throw it }
        return null
    }
}

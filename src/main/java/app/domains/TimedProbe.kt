/*
 * Returns false without a pool client, with a non-positive timeout or when the check is disabled.
 * Otherwise it runs ThrottledProbe within a budget capped at eight seconds, and a timeout counts
 * as false.
 */
package app.domains

import app.scanner.RouteSnapshot
import app.timing.Budget
import kotlinx.coroutines.withTimeoutOrNull

internal class TimedProbe(
    private val timeoutMillis: Long,
    private val router: DomainRouter,
    private val snapshot: RouteSnapshot
) {
    suspend operator fun invoke(): Boolean {
        if (router.poolClient == null) {
            return false
        }
        if (timeoutMillis <= 0L || !router.enabledCheck()) {
            return false
        }
        val budget = Budget(timeoutMillis.coerceAtMost(8_000L))
        return withTimeoutOrNull(budget.remaining()) {
            ThrottledProbe(router, snapshot, budget).invoke()
        } ?: false
    }
}

/*
 * Sets up the manager's API domain, either by refreshing it through the manager's domain pool or,
 * with no pool, by applying the configured fixed API domain as a FixedDomainRecord.
 */
package app.domains

import java.io.IOException

class FixedDomainSetter {

    val manager: DomainManager

    val timeoutMs: Long

    constructor(
        m: DomainManager,
        timeoutMs: Long,
    ) {
        this.manager = m
        this.timeoutMs = timeoutMs
    }

    suspend operator fun invoke() {
        if (manager.domainPool != null) {
            // The onRefresh callback, if any, runs before the refresh starts.
            manager.onRefresh?.invoke()
            manager.refreshDomains(timeoutMs)
        } else {
            // Without a pool the configured fixed API domain is used directly.
            val parsed = manager.parseDomainUrl(manager.fixedApiDomain)
            val host = parsed?.let { it.toString().trimEnd('/') }
            if (host == null) {
                // An unparsable fixed domain throws here, and nothing is applied.
                throw IOException("Invalid fixed API domain")
            }
            val fixed = FixedDomainRecord(host, null, null, null)
            // The manager's lock is also taken by ManagerJobScope, so applying the domain is
            // serialized with its bookkeeping.
            synchronized(manager.lock) {
                manager.applyDomain(fixed, timeoutMs)
            }
        }
    }
}

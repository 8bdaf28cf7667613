/*
 * Runs domain discovery over the hosts for at most two seconds. It uses the fetcher's request
 * handler, or the router's default client if no fetcher exists, and returns null on timeout.
 */
package app.domains

import kotlinx.coroutines.withTimeoutOrNull

internal class DelayedHostLookup(
    private val fetcher: HostFetcher?,
    private val hosts: ArrayList<String>,
    private val router: DomainRouter
) {
    suspend operator fun invoke(): String? {
        if (fetcher != null) {
            return withTimeoutOrNull(2_000L) { discoverDomains(hosts, fetcher.requestHandler) }
        }
        return withTimeoutOrNull(2_000L) { discoverDomains(hosts, router.defaultClient) }
    }
}

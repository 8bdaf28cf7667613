/*
 * Runs seedFetcher for domainName inside the pool's runWithTimeout with a 2,000 ms limit.
 */
package app.domains

class DelayedLookupCoroutine(
    private val service: DomainPool,
    private val domainName: String,
) {
    suspend fun run(): Any? =
        service.runWithTimeout(2_000) {
            seedFetcher(service, domainName)
        }
}

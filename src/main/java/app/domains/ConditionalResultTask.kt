/*
 * Returns the domain item only when the pool reports it healthy, otherwise null.
 */
package app.domains

class ConditionalResultTask(
    private val client: DomainPool,
    private val result: ClientDomainItem
) {
    suspend fun run(): ClientDomainItem? = if (client.isHealthy(result)) result else null
}

/*
 * Runs ScopedServiceRequestCoroutine inside a fresh coroutineScope, so run returns only after
 * every child coroutine it starts has finished.
 */
package app.domains

import app.timing.Budget
import kotlinx.coroutines.coroutineScope

class ServiceRequestCoroutine(
    private val service: DomainPool,
    private val callback: Budget,
) {
    suspend fun run(): Any? =
        coroutineScope {
            ScopedServiceRequestCoroutine(service, callback).run()
        }
}

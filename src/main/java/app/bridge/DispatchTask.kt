/*
 * Wraps a single DomainRouter.withSendTimeout call as a coroutine block that returns the router's
 * result.
 */
package app.bridge

import app.domains.DomainRouter
import app.scanner.RouteSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DispatchTask(
    private val timeoutMillis: Long,
    private val dispatcher: DomainRouter,
    private val message: RouteSnapshot
) : suspend (CoroutineScope) -> Any {
    /** Java blocks on it (runBlocking) for the route-failover answer. */
    override suspend fun invoke(scope: CoroutineScope): Any = run()

    /**
     * Runs the send on Dispatchers.IO and resumes the caller with whatever value withSendTimeout
     * returns.
     */
    suspend fun run(): Any = withContext(Dispatchers.IO) {
        dispatcher.withSendTimeout(timeoutMillis, message)
    }
}

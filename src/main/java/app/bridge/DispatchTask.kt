package app.bridge

import app.domains.DomainRouter
import app.scanner.RouteSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DispatchTask(
    private val timeoutMillis: Long,
    private val dispatcher: DomainRouter,
    private val message: RouteSnapshot
) {
    /**
     * The send runs on Dispatchers.IO; the caller suspends until withSendTimeout returns its
     * untyped result.
     */
    suspend fun run(): Any = withContext(Dispatchers.IO) {
        dispatcher.withSendTimeout(timeoutMillis, message)
    }
}

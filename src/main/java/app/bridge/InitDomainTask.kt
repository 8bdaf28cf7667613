/*
 * Runs background domain discovery on the given router and logs any ordinary failure instead of
 * passing it to the caller.
 */
package app.bridge

import app.domains.DomainRouter
import app.logging.BridgeLogger
import java.util.concurrent.CancellationException

internal suspend fun InitDomainTask(initializer: DomainRouter) {
    try {
        initializer.discoverInBackground()
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation still stops the caller instead of being logged
        // as a failure.
        throw cancelled
    } catch (error: Exception) {
        BridgeLogger.error(
            "SdkRuntime",
            "domain initialization failed; request may retry: ${error.message}",
            error
        )
    }
}

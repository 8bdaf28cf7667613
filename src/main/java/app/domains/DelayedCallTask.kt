/*
 * Runs the pool's delayed-call body for the url, token and delay under a fixed 2000 ms
 * runWithTimeout.
 */
package app.domains

class DelayedCallTask(
    private val client: DomainPool,
    private val url: String,
    private val token: String,
    private val delayMillis: Long,
    private val action: suspend () -> Unit
) {
    suspend fun run() = client.runWithTimeout(2000L, client.delayedCallBody(url, token, delayMillis, action))
}

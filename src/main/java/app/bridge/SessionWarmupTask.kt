/*
 * Suspends while the given ImSession warms up, returning whatever warmUp returns.
 */
package app.bridge

class SessionWarmupTask(
    private val session: ImSession
) {
    suspend fun run() = session.warmUp()
}

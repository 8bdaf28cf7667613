/*
 * Polls the call status every 1.5 seconds until the scope is cancelled or the session reports the
 * call ended.
 */
package app.torlano.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class PollingLoop(
    private val session: CallSession
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            if (session.isCallEnded()) break
            session.pollCallStatus()
            delay(1500)
        }
    }
}

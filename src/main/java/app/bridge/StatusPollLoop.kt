/*
 * Each attempt fetches a token and stores it while holding the runtime task queue lock, and
 * connects IM only while the epoch still matches. Success clears the recovery flag for that epoch
 * and ends the loop.
 */
package app.bridge

import app.chatroom.ImManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

// Polls for fresh IM credentials with backoff until they are applied, the
// generation changes, or the session reaches its terminal state.
internal suspend fun StatusPollLoop(
    epoch: Long,
    config: ImRuntimeSession,
    initialSession: ImManager
) {
    var failures = 0
    while (
        epoch == SdkRuntime.generation.get() &&
        initialSession.currentState().account != "terminal"
    ) {
        val connected = SdkRuntime.taskQueue.withLock {
            val token = config.auth.fetchImToken()
            var ready = false
            // The generation is checked again here because it may have changed while waiting for
            // the lock or fetching the token.
            if (epoch == SdkRuntime.generation.get()) {
                ready = token != null && token.exists &&
                    config.tokenStore.updateChatCredentials(
                        token.expireAt,
                        token.appKey,
                        token.userId,
                        token.token
                    )
                if (ready && epoch == SdkRuntime.generation.get()) {
                    SdkRuntime.connectIm(
                        epoch,
                        config.tokenStore,
                        initialSession,
                        0L
                    )
                }
            }
            ready
        }
        if (connected) {
            SdkRuntime.state.setRecoveryRequested(epoch, false)
            return
        }
        // The failure count starts at 0 and goes up after each read, so the first retry waits
        // backoffDelay(0) and the second waits backoffDelay(1).
        delay(SdkRuntime.backoffDelay(failures++))
    }
}

/*
 * Under the mutex, sets ending and tries hangUp up to three times 1.5 s apart, then cancels scope,
 * even after an early return.
 */
package app.torlano.call

import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun CallSession.retryLoop() = mutex.withLock { if (isCallEnded() || callId.length <= 0 || !session.isReady()) return@withLock; ending = true; repeat(3) { if (!isCallEnded()) { hangUp(); if (!isCallEnded()) delay(1500) } } }.also { scope.cancel() }

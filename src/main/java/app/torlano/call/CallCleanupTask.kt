package app.torlano.call

import kotlinx.coroutines.sync.withLock

internal suspend fun CallSession.cleanupCall() = mutex.withLock {
    if (callId.length <= 0) return@withLock
    // If hang-up did not end the call, finishCall runs after the lock is released.
    hangUp()
}.also { if (!isCallEnded() && callId.length > 0) finishCall() }

package app.torlano.call

// The page's hang-up is tried as the dialog's (retryLoop); if none ended the call, finishCall runs after the lock is released.
internal suspend fun CallSession.cleanupCall() = retryLoop().also { if (!isCallEnded() && callId.length > 0) finishCall() }

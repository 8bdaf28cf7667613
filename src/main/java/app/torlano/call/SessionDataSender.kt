/*
 * Under the session mutex, it dials a call that has not started joining, or applies the session
 * data to a live call and hangs up if that fails. Afterwards it starts polling when a call id
 * exists.
 */
package app.torlano.call

import kotlinx.coroutines.sync.withLock

internal class SessionDataSender(
    private val session: CallSession
) {
    suspend fun run() {
        session.mutex.withLock {
            if (!session.joinStarted) {
                session.dial()
            } else if (!session.isFinished() && !session.ending && !session.released) {
                try {
                    if (!session.session.isCurrent()) {
                        throw IllegalStateException("登录账号已变更，通话已结束")
                    }
                    session.applyCallData(session.data)
                } catch (e: Exception) {
                    session.stopMedia(reason = e.message ?: "无法发起通话")
                    session.hangUp()
                }
            }
        }
        // This check runs after the mutex is released, so polling starts only once the dial or the
        // data push is done.
        if (session.callId.isNotEmpty() && !session.isCallEnded()) {
            session.launchPoll()
        }
    }
}

/*
 * Under the mutex, reports connected when it differs from peerConnected unless ending; a failure
 * sets errorMessage and notifies.
 */
package app.torlano.call

import kotlinx.coroutines.sync.withLock

internal suspend fun CallSession.reportStatus() = mutex.withLock {
    if (ending || isCallEnded() || peerConnected == connected) return@withLock; try { reportConnection(connected) } catch (error: Exception) { errorMessage = error.message ?: "连接状态上报失败"; notifyState() }
}

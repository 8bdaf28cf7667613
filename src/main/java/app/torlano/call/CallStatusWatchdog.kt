/*
 * Runs inside the caller's coroutine, checking the session's liveness, how old its snapshot is and
 * when its credential expires, and sends every failure to CallSession.fail with a message for the
 * user.
 */
package app.torlano.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 通话状态 watchdog：每秒校验一次。存在 RTC 会话时，若会话已失活或快照超过 15s 未刷新，
 * 或已拿到的 RTC 凭证将在 5s 内过期，即转入 [CallSession.fail]。
 * 协程作用域失活或通话已结束时退出循环。
 */
internal class CallStatusWatchdog(private val call: CallSession) {

    suspend fun watch(scope: CoroutineScope) {
        val clock = call.clock
        while (scope.isActive && !call.isEnded()) {
            delay(1000L)
            if (call.rtcSession != null) {
                val snapshotExpired = !call.session.isActive() ||
                    clock() - call.lastUpdateAt > 15000L
                if (snapshotExpired) {
                    call.fail("暂时无法确认通话状态，已停止音视频")
                }
            }
            // fail 之后 rtcSession 可能已被清空，需重新读取
            val expireAt = call.credentialExpireAt
            // expireAt is in seconds and clock() in milliseconds, so at clock()=100000 any
            // expireAt up to 105 fails the call; an expireAt of 0 or less skips this check.
            if (call.rtcSession != null && expireAt > 0 &&
                expireAt <= clock() / 1000 + 5
            ) {
                call.fail("通话凭证未能续期，正在结束通话")
            }
        }
    }
}

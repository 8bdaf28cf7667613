package app.feed

import app.bridge.SdkRuntime
import app.codec.LiveFeedRepo
import app.logging.BridgeLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RoomAccessCheck(
    private val roomId: Int,
    private val mode: Int,
    private val host: RoomFeedController,
    private val room: FeedRoom
) {
    suspend fun run() {
        // 先确保已登录，结果与失败都忽略
        runCatching {
            val auth = SdkRuntime.requireAuth()
            auth.ensureLoggedIn(null)
        }
        // A failed status fetch is only logged and never blocks entry; only a successful false
        // result shows the denial.
        runCatching { LiveFeedRepo.fetchRoomAccessStatus(room.id) }
            .onFailure {
                BridgeLogger.log("LiveFeed", "access-status failed room=${room.id}: ${it.message}", null)
            }
            .getOrNull()
            ?.let { canAccess ->
                if (!canAccess) {
                    // The denial is shown on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        showAccessDenied(roomId, mode, host, room)
                    }
                }
            }
    }
}

/**
 * The backend says the settled [room] is not live (or not open to this viewer): the feed marks it
 * closed, so its playback stops and its cover comes back. [index] and [mask] are the settle's, as
 * RoomFeedController.checkAccess got them.
 */
private fun showAccessDenied(index: Int, mask: Int, host: RoomFeedController, room: FeedRoom) {
    BridgeLogger.info("LiveFeed", "access denied room=${room.roomId} index=$index mask=$mask")
    host.markRoomClosed(room.roomId)
}

/*
 * Waits 150 ms, then enters the given room through the coordinator only if the pager's current
 * room still has the same id. If the pager has moved, it logs the drop at debug and info level and
 * returns without entering. The delay and the debounceMs=150 in the reported event are written
 * separately, so changing one means changing the other.
 */
package live.room

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import app.feed.EventReporter
import app.feed.FeedRoom
import app.logging.BridgeLogger
import kotlinx.coroutines.delay
import android.os.SystemClock

private suspend fun debouncedEnter(coordinator: RoomCoordinator, room: FeedRoom) {
    delay(150L)
    // A missing current room counts as moved, because a null id never equals room.roomId.
    if (coordinator.pageController.currentRoom()?.roomId != room.roomId) {
        val droppedMessage =
            "COORD_ENTER_DROPPED room=${room.roomId} reason=pager_moved t=${SystemClock.elapsedRealtime()}"
        if (BridgeLogger.debugEnabled) {
            BridgeLogger.debug("FeedAccept", droppedMessage)
        }
        BridgeLogger.info(
            "LiveRoomCoord",
            "drop debounced settle room=${room.roomId} pager moved",
        )
        return
    }
    EventReporter.live(
        0,
        4,
        "debounced_enter",
        room.roomId,
        "hasCred=${room.hasCredential()} debounceMs=150",
    )
    coordinator.enterSettledRoom(room, userInitiated = true, coldStart = false)
}

/**
 * The coroutine block the pager-settle handler launches (app.bridge.DispatchLambda): runs
 * [debouncedEnter]. The trailing completion is the Java caller's slot and is not used.
 */
internal class DebouncedEnterContinuation(
    private val coordinator: RoomCoordinator,
    private val room: FeedRoom,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = debouncedEnter(coordinator, room)
}

/*
 * Starts the IM join in SdkRuntime.mainScope on the IO dispatcher, so it is not a child of this
 * scope and is never awaited. It then runs the RTC block on the main dispatcher and suspends until
 * the block returns. The block's result is passed back only if the coordinator still treats the
 * generation and channel as current.
 */
package live.room

import app.bridge.ImRoomIntentTicket
import app.bridge.SdkRuntime
import app.logging.BridgeLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import android.os.SystemClock

private suspend fun CoroutineScope.parallelEnter(
    entry: LiveEnterSession,
    coordinator: RoomCoordinator,
    generation: Int,
    channel: String,
    ticket: ImRoomIntentTicket?,
    block: suspend () -> Boolean,
): Boolean? {
    val startMessage = "COORD_PARALLEL_ENTER start room=${entry.roomId} t=${SystemClock.elapsedRealtime()}"
    if (BridgeLogger.debugEnabled) {
        BridgeLogger.debug("FeedAccept", startMessage)
    }
    // The IM join runs on its own, independent of the RTC enter below.
    SdkRuntime.mainScope.launch(Dispatchers.IO) {
        joinImSafely(coordinator, entry, generation, channel, ticket)
    }
    val result = async(Dispatchers.Main) { block() }.await()
    val doneMessage =
        "COORD_PARALLEL_ENTER rtc_done room=${entry.roomId} upgradedInPlace=$result t=${SystemClock.elapsedRealtime()}"
    if (BridgeLogger.debugEnabled) {
        BridgeLogger.debug("FeedAccept", doneMessage)
    }
    if (!coordinator.isCurrentGeneration(generation, channel)) {
        coordinator.logStaleEnter(generation, channel, "after_upgrade")
        // Null signals a superseded enter, which callers can tell apart from the block's own
        // false.
        return null
    }
    return result
}

package live.room

import app.bridge.ImRoomIntentTicket
import app.logging.BridgeLogger
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun joinImSafely(
    coordinator: RoomCoordinator,
    entry: LiveEnterSession,
    generation: Int,
    channel: String,
    ticket: ImRoomIntentTicket?,
) {
    // Every Throwable except cancellation is logged and swallowed, so a failed join never reaches the caller.
    try {
        coordinator.joinIm(entry, generation, channel, ticket)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        BridgeLogger.error("LiveRoomCoord", "joinIm failed room=${entry.roomId}", error)
    }
}

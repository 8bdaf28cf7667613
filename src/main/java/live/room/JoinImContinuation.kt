package live.room

import app.bridge.ImRoomIntentTicket
import app.logging.BridgeLogger

internal suspend fun joinImSafely(
    coordinator: RoomCoordinator,
    entry: LiveEnterSession,
    generation: Int,
    channel: String,
    ticket: ImRoomIntentTicket?,
) {
    // Every Throwable is logged and swallowed, so a failed join never reaches the caller.
    try {
        coordinator.joinIm(entry, generation, channel, ticket)
    } catch (error: Throwable) {
        BridgeLogger.error("LiveRoomCoord", "joinIm failed room=${entry.roomId}", error)
    }
}

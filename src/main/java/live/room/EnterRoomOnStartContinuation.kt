package live.room

import app.bridge.SdkRuntime
import app.feed.FeedRoom

private suspend fun enterRoomOnStart(coordinator: RoomCoordinator, room: FeedRoom): LiveEnterSession {
    // The login result is ignored; entering goes ahead even if it fails.
    runCatching { SdkRuntime.requireAuth().ensureLoggedIn(null) }
    // A null session from requestEnter becomes an IllegalStateException for the caller.
    return coordinator.requestEnter(room)
        ?: throw IllegalStateException("enter room failed")
}

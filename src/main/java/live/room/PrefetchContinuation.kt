package live.room

import app.feed.ContextSnapshot
import app.feed.FeedRoom

private suspend fun prefetch(
    coordinator: RoomCoordinator,
    rooms: ArrayList<FeedRoom>,
    startRoomId: String,
    context: ContextSnapshot,
    maxPages: Int,
    warmNext: Boolean,
) {
    val feedController = coordinator.pageController
    // Passes true where refresh passes false, and does not cancel pending jobs first.
    feedController.applyRoomPool(rooms, startRoomId, context, true, maxPages, warmNext)
}

/*
 * Cancels the feed controller's pending jobs before applying the new room pool, passing false
 * where prefetch passes true.
 */
package live.room

import app.feed.ContextSnapshot
import app.feed.FeedRoom

internal suspend fun refresh(
    coordinator: RoomCoordinator,
    rooms: List<FeedRoom>,
    startRoomId: String,
    context: ContextSnapshot,
    maxPages: Int,
    warmNext: Boolean,
) {
    val feedController = coordinator.pageController
    feedController.cancelPendingJobs()
    feedController.applyRoomPool(rooms, startRoomId, context, false, maxPages, warmNext)
}

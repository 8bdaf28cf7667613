package live.room

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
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

/**
 * The coroutine block `live_applyFeedPool` launches (app.bridge.BridgeHost): runs [prefetch]. The
 * trailing completion is the Java caller's slot for the coroutine frame and is not used.
 */
internal class PrefetchContinuation(
    private val coordinator: RoomCoordinator,
    private val rooms: ArrayList<FeedRoom>,
    private val startRoomId: String,
    private val context: ContextSnapshot,
    private val maxPages: Int,
    private val warmNext: Boolean,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = prefetch(coordinator, rooms, startRoomId, context, maxPages, warmNext)
}

package live.room

import app.bridge.ImRoomIntentTicket
import app.bridge.SdkRuntime
import app.feed.ContextSnapshot
import app.feed.FeedRoom
import app.logging.BridgeLogger
import live.player.LivePlayerController
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun enterRoomById(
    coordinator: RoomCoordinator,
    roomId: String,
    ticket: ImRoomIntentTicket?,
    context: ContextSnapshot?,
    pool: List<FeedRoom>?,
    lookupEnabled: Boolean,
    lookupPages: Int,
    generation: Int,
    maxPages: Int,
    warmNext: Boolean,
) {
    // An empty pool counts as no pool, so no refresh happens for it.
    val candidatePool = pool?.takeIf { it.isNotEmpty() }
    var found: FeedRoom? = if (lookupEnabled) {
        coordinator.pageController.lookupRoom(roomId, lookupPages, context)
    } else {
        null
    }
    val usedCurrentPool = found != null
    // Not found in the current pages: load the given pool and look again.
    if (found == null && context != null && candidatePool != null) {
        // The pool is applied on Main with roomId as the start room, then looked up again.
        withContext(Dispatchers.Main) {
            refresh(coordinator, candidatePool, roomId, context, maxPages, warmNext)
        }
        found = coordinator.pageController.roomIds(roomId)
    }
    // Last resort is a placeholder room holding only roomId, with every other field empty or zero.
    val resolved = found
        ?: coordinator.pageController.roomIds(roomId)
        ?: FeedRoom(roomId, "", "", "", "", 0, "", "", 0, 0L, 0L, true, 0, "", 0)

    // A newer enter request has started meanwhile.
    if (generation != coordinator.generation.get()) {
        return
    }

    // An explicit ticket wins; otherwise one is fetched for roomId.
    val imTicket = ticket ?: SdkRuntime.ticketFor(roomId)
    coordinator.pageController.reportEvent("pool_enter_by_id", roomId, "", buildString {
        append("ctx=")
        append(context?.toPayload().orEmpty())
        append(" pool=")
        append(pool?.size ?: 0)
        append(" usedCurrentPool=")
        append(usedCurrentPool)
        append(" lookupPages=")
        append(lookupPages)
        append(" mode=")
        append(coordinator.mode)
        append(" isSwitch=")
        append(coordinator.state == LiveMode.ROOM)
        append(" settled=")
        append(coordinator.pageController.isRoomSettled(resolved))
    })
    BridgeLogger.info(
        "LiveRoomCoord",
        "enterRoomById roomId=$roomId mode=${coordinator.mode} pool=${pool?.size} " +
            "usedCurrentPool=$usedCurrentPool settled=${coordinator.pageController.isRoomSettled(resolved)}",
    )
    // Every enter step checks that the pager shows the room, so the room is brought into view
    // first; a placeholder joins the pages for it (the enter then plays the session's stream).
    withContext(Dispatchers.Main) {
        if (coordinator.pageController.roomIds(resolved.roomId) == null) coordinator.pageController.appendRooms(listOf(resolved))
        coordinator.pageController.moveToRoom(resolved.roomId)
    }
    // The IM client already sitting ready in this room lets the enter skip waiting.
    val skipWaitAlreadyReady = SdkRuntime.currentIm()?.currentRoomId == roomId &&
        SdkRuntime.currentIm()?.isReady == true
    val playing = LivePlayerController.isPlaying(resolved.roomId)
    // Waiting is also skipped while the player is playing this room or IM is in it, ready or not;
    // userInitiated is true only in ROOM mode.
    coordinator.enterRoom(
        resolved,
        userInitiated = coordinator.state == LiveMode.ROOM,
        skipWaitIfIndicated = skipWaitAlreadyReady || playing ||
            SdkRuntime.currentIm()?.currentRoomId == resolved.roomId,
        ticket = imTicket,
    )
}

/**
 * The coroutine block `live_joinRoom` launches (app.bridge.JoinRoomAction): runs [enterRoomById]
 * with the request's pool and lookup settings. The trailing completion is the Java caller's slot
 * for the coroutine frame and is not used.
 */
internal class EnterRoomLambda(
    private val context: ContextSnapshot?,
    private val rooms: List<FeedRoom>?,
    private val preferCurrentPool: Boolean,
    private val coordinator: RoomCoordinator,
    private val roomId: String,
    private val maxLookupPages: Int,
    private val generation: Int,
    private val ticket: ImRoomIntentTicket?,
    private val page: Int,
    private val hasMore: Boolean,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        enterRoomById(coordinator, roomId, ticket, context, rooms, preferCurrentPool, maxLookupPages, generation, page, hasMore)
}

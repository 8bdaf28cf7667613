package app.bridge

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import live.room.LiveContainerSnapshot
import widget.BridgeCallback

/**
 * The coroutine block BridgeHost launches for `live_joinRoom` when the page is already in the
 * room: it runs [JoinImRoom]. Java passes a completion as the last argument; it is not kept.
 */
class JoinImRoom(
    private val callback: BridgeCallback,
    private val request: LiveContainerSnapshot,
    private val service: BridgeHost,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = JoinImRoom(callback, request, service)
}

/** The coroutine block BridgeHost launches after `live_joinRoom` replied: it runs [JoinLiveRoom]. */
class JoinLiveRoom(
    private val payload: org.json.JSONObject,
    private val imToken: String,
    private val imUserId: String,
    private val service: BridgeHost,
    private val ticket: ImRoomIntentTicket,
    private val imAppKey: String,
    private val imChannel: String,
    private val roomId: String,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        JoinLiveRoom(payload, imToken, imUserId, service, ticket, imAppKey, imChannel, roomId)
}

/** The coroutine block BridgeHost launches for `call_start`: it runs [StartTorlanoCall]. */
class StartTorlanoCall(
    private val service: BridgeHost,
    private val params: org.json.JSONObject,
    private val callback: BridgeCallback,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = StartTorlanoCall(service, params, callback)
}

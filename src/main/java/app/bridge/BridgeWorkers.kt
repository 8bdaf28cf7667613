package app.bridge

import app.scanner.RequestListener
import app.scanner.ScannerApiException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.room.ApplyChatSessionCoroutine
import live.room.ViewerImCredentialsLambda
import org.json.JSONObject
import version.VersionInfo
import widget.BridgeCallback

// The coroutine blocks BridgeHost launches for its IM and HTTP actions. Each answers its callback
// exactly once; the trailing Continuation of the Java-facing constructors is not used.

/** Runs a worker's [body]: cancellation goes on; any other failure answers [code] with its message or [failure]. */
private inline fun BridgeCallback.answerFailure(failure: String, code: (Throwable) -> Int = { 500 }, body: () -> Unit) {
    try {
        body()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        respond(code(e), e.message ?: failure, null)
    }
}

/** im_connectExisting: connect the existing IM account of this runtime and report the outcome. */
class ConnectStatusReporter(
    private val host: BridgeHost,
    completion: Continuation<*>?,
    private val callback: BridgeCallback,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback.answerFailure("im connect failed") {
            val result = SdkRuntime.refreshCurrent()
            callback.respond(
                0,
                "success",
                JSONObject()
                    .put("exists", result.account ?: JSONObject.NULL)
                    .put("started", result.candidate)
                    .put("state", JSONObject(SdkRuntime.toStateMap(result.state))),
            )
        }
    }
}

/** live_syncChatSession: apply the page's chat session to the room the coordinator is in. */
class ImMessageSender(
    private val host: BridgeHost,
    private val payload: JSONObject,
    private val callback: BridgeCallback,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val coordinator = SdkRuntime.imClient
        if (coordinator == null) {
            callback.respond(400, "native feed coordinator missing", null)
            return
        }
        callback.answerFailure("chat session sync failed", { if (it.message == "account changed") 1003 else 500 }) {
            @Suppress("UNCHECKED_CAST")
            val apply = ApplyChatSessionCoroutine(coordinator, payload, null) as suspend CoroutineScope.() -> Unit
            withContext(Dispatchers.Main) { apply() }
            callback.respond(0, "success", null)
        }
    }
}

/**
 * live_connectChat: take the page's IM credentials for the current room (only while the login
 * generation is still [loginGeneration]) and join the room's chat with them.
 */
class RoomJoinCoroutine(
    private val loginGeneration: Long,
    private val host: BridgeHost,
    private val payload: JSONObject,
    private val callback: BridgeCallback,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val coordinator = SdkRuntime.imClient
        if (coordinator == null) {
            callback.respond(400, "native feed coordinator missing", null)
            return
        }
        callback.answerFailure("chat connect failed") {
            @Suppress("UNCHECKED_CAST")
            val apply = ViewerImCredentialsLambda(loginGeneration, payload, coordinator, null) as suspend CoroutineScope.() -> Any?
            val applied = withContext(Dispatchers.Main) { apply() }
            if (applied == null) {
                callback.respond(-1, "stale_session", null)
                return
            }
            val joined = coordinator.joinImFromJson(payload)
            callback.respond(0, "success", JSONObject().put("joined", joined))
        }
    }
}

/**
 * http_request: the page's API call through the SDK's session (token, refresh, domain route).
 * Answers {httpStatus, body}; a cancelled request (http_cancel) answers -1 "cancelled".
 */
class HttpProxyCoroutine(
    private val host: BridgeHost,
    private val callback: BridgeCallback,
    private val payload: JSONObject,
    private val client: VersionInfo?,
    private val listener: RequestListener,
    private val requestId: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val method = payload.optString("method", "GET").ifBlank { "GET" }.uppercase()
            val path = payload.optString("path")
            val query = payload.optJSONObject("query") ?: payload.optJSONObject("params")
            val response = SdkRuntime.requireAuth().request(method, path, payload.optJSONObject("body"), query, client, listener)
            val status = response.optInt("_httpStatus", 200)
            response.remove("_httpStatus")
            callback.respond(0, "success", JSONObject().put("httpStatus", status).put("body", response))
        } catch (e: CancellationException) {
            callback.respond(-1, "cancelled", null)
        } catch (e: ScannerApiException) {
            callback.respond(0, "success", JSONObject().put("httpStatus", e.httpStatus)
                .put("body", JSONObject().put("code", e.code).put("message", e.errorMessage.orEmpty())))
        } catch (e: Throwable) {
            callback.respond(500, e.message ?: "request failed", null)
        } finally {
            if (requestId.isNotEmpty()) host.pendingRequests.remove(requestId, listener)
        }
    }
}
